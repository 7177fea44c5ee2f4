/*
 * Shows one product image from a URL passed in its arguments, using a placeholder when the URL is
 * missing or empty. `newInstance` packs the image URL and an in-list flag into a bundle.
 * `onCreate` reads them back, and `onCreateView` picks a layout by version code and loads the
 * image with Picasso. Outside a list, tapping the image opens it in `ImageActivity`.
 */
package com.veltavo.android.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.media.ImageActivity;
import com.veltavo.gherbo.R;
import com.shopify.buy3.Storefront;
import com.squareup.picasso.Picasso;

public class ShopImageFragment extends Fragment {

    private ImageView imageView;
    private String imageUrl;
    private boolean inList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // The `argsRead` guard makes the arguments be read at most once per instance, even if
            // `onCreate` runs again.
            if( !argsRead ) {
                imageUrl = (String) args.getSerializable("url");
                inList = args.getBoolean("in_list", false);
                argsRead = true;
            }
        }
    }

    private boolean argsRead = false;

    public ShopImageFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup v;

        // Version code 605 selects the dark layout; every other code uses the default one.
        boolean isBandDark = GameConfig.getVersionCode( getActivity() ) == 605 ? true : false;

        if( isBandDark ) {
            v = (ViewGroup) inflater.inflate(R.layout.fragment_shopify_image_dark, container, false);
        } else {
            v = (ViewGroup) inflater.inflate(R.layout.fragment_shopify_image, container, false);
        }



        imageView = (ImageView) v.findViewById(R.id.image);

        // Images shown inside a list get no click handler, so only standalone images open the
        // full-screen view.
        if( !inList ) {
            imageView.setOnClickListener( this::onImageClicked );
        }

        // A null or empty URL loads the placeholder drawable directly instead of a remote image.
        if( imageUrl != null && !imageUrl.equals("") ) {
            Picasso.get()
                    .load(imageUrl)
                    .placeholder(R.drawable.placeholder)
                    .into(imageView);
        } else {
            Picasso.get()
                    .load(R.drawable.placeholder)
                    .into(imageView);
        }

        return v;
    }

    private void onImageClicked(View view) {
        Intent i = new Intent(getActivity(), ImageActivity.class);
        i.putExtra("image_url", imageUrl);
        startActivity(i);
    }

    /**
     * Stores the image's original source URL rather than the image object itself, with the list
     * flag, so `onCreate` can rebuild both from the arguments.
     */
    public static ShopImageFragment newInstance(Storefront.ImageEdge image, boolean inList) {
        ShopImageFragment shopImageFragment = new ShopImageFragment();

        Bundle args = new Bundle();
        args.putSerializable("url", image.getNode().getOriginalSrc());
        args.putBoolean("in_list", inList);

        shopImageFragment.setArguments(args);

        return shopImageFragment;
    }

}
