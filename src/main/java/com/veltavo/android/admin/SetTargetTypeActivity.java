package com.veltavo.android.admin;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.CarouselTargetUtils;
import com.veltavo.gherbo.R;

import java.util.Arrays;
import java.util.List;

/**
 * Picks the kind of target of a carousel item, sponsored post or push notification. The result
 * carries "action_type" and "has_item" (whether the type needs an item from SetTargetItemActivity).
 */
public class SetTargetTypeActivity extends AppCompatActivity {

    // Target types that name one item; the rest name a page, a web link, an image or nothing.
    private static final List<String> ITEM_TYPES = Arrays.asList("event_timeline", "post", "event_promotion",
            "video_details", "albums", "tracks", "shop_collection", "shop_item", "promotion", "auction",
            "marketplace_item", "user_post");
    private static final List<String> OTHER_TYPES = Arrays.asList("none", "url", "save_image", "home", "music",
            "shop", "shopcollections", "videos", "news", "members", "tickets", "marketplace", "marketplace/create",
            "auctions", "promotions", "friends", "notifications", "livestream", "esksconnect", "events/social",
            "events/atthegame", "events/predictandwin", "purchases", "musicstore", "gamedayevents");

    private String actionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Analytics.tracker.trackScreen("Setting Carousel Target Type");
        setContentView(R.layout.activity_set_target_item);
        setTitle(R.string.target_type);
        ActionBarStyler.styleTitle(this);

        actionType = getIntent().getStringExtra("action_type");
        findViewById(R.id.loader).setVisibility(View.GONE);
        RecyclerView itemsView = findViewById(R.id.items_view);
        itemsView.setLayoutManager(new LinearLayoutManager(this));
        itemsView.setAdapter(new TypesAdapter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private String typeAt(int position) {
        return position < OTHER_TYPES.size() ? OTHER_TYPES.get(position) : ITEM_TYPES.get(position - OTHER_TYPES.size());
    }

    private void onTypeClicked(String type) {
        Intent result = new Intent();
        result.putExtra("action_type", type);
        result.putExtra("has_item", ITEM_TYPES.contains(type));
        setResult(RESULT_OK, result);
        finish();
    }

    private class TypesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.row_target_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String type = typeAt(position);
            boolean isItem = ITEM_TYPES.contains(type);
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(isItem
                    ? CarouselTargetUtils.getTargetLabel(type, SetTargetTypeActivity.this)
                    : CarouselTargetUtils.getPageLabel(type, SetTargetTypeActivity.this));
            ImageView checkmark = holder.itemView.findViewById(R.id.checkmark);
            checkmark.setVisibility(type.equals(actionType) ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(v -> onTypeClicked(type));
        }

        @Override
        public int getItemCount() {
            return OTHER_TYPES.size() + ITEM_TYPES.size();
        }
    }
}
