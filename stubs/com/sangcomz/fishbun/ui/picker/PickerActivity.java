// Stand-in for FishBun: the album screen. It shows the device's images in a grid; a tap picks or
// unpicks one (up to the most allowed), and Done returns the picked uris in "intent_path".
package com.sangcomz.fishbun.ui.picker;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sangcomz.fishbun.a;
import com.veltavo.android.ui.SquareImageView;

import java.util.ArrayList;

public class PickerActivity extends Activity {
    private final ArrayList<Uri> images = new ArrayList<>();
    private final ArrayList<Uri> picked = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a.Builder config = a.current;
        if (getActionBar() != null && config.actionBarColor != 0) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(config.actionBarColor));
        }
        // All images come in one list, newest first, while FishBun's picker shows the images of
        // the album chosen before it.
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                images.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
            }
        }

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        BaseAdapter adapter = new BaseAdapter() {
            public int getCount() { return images.size(); }
            public Object getItem(int position) { return images.get(position); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                SquareImageView view = convertView != null ? (SquareImageView) convertView : new SquareImageView(PickerActivity.this, null);
                if (config.imageLoader != null) {
                    config.imageLoader.loadThumbnail(view, images.get(position));
                }
                // A picked image is only dimmed here, while FishBun marks each picked image with a
                // badge.
                view.setAlpha(picked.contains(images.get(position)) ? 0.5f : 1f);
                return view;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Uri uri = images.get(position);
            if (picked.contains(uri)) {
                picked.remove(uri);
            } else if (picked.size() < config.maxCount) {
                picked.add(uri);
            } else if (config.limitMessage != null) {
                Toast.makeText(this, config.limitMessage, Toast.LENGTH_SHORT).show();
            }
            adapter.notifyDataSetChanged();
        });

        // A plain button under the grid here, while FishBun puts Done in the action bar.
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("intent_path", picked));
            finish();
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }
}
