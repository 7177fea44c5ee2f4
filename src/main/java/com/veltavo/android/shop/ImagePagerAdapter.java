package com.veltavo.android.shop;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.shopify.buy3.Storefront;

import java.util.List;

/**
 * This is the adapter used to determine the order and contents of the images.
 *
 */
public class ImagePagerAdapter extends FragmentStatePagerAdapter {
    private List<Storefront.ImageEdge> images;
    private boolean showCaptions;

    public ImagePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public ImagePagerAdapter(FragmentManager fragmentManager, List<Storefront.ImageEdge> images, boolean showCaptions) {
        super(fragmentManager);
        this.images = images;
        this.showCaptions = showCaptions;
    }

    // This method returns the number of available image fragments
    // to the PagerAdapter. Generally this should just be the length
    // of the images list.
    @Override
    public int getCount() {
        // With no images the pager still shows one page, a blank placeholder fragment.
        return images == null || images.isEmpty() ? 1 : images.size();
    }

    // This returns the image fragment for any given item index.
    // Notice that we're delegating the work out to the static
    // ShopImageFragment.newInstance() method.
    @Override
    public Fragment getItem(int index) {
        // Must agree with the count above: the single page is an empty ShopImageFragment.
        if (images == null || images.isEmpty()) {
            return new ShopImageFragment();
        } else {
            return ShopImageFragment.newInstance(images.get(index), showCaptions);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // This causes the PagerAdapter to reset it's entire dataset when
        // we make modifications to the underlying data. Finer grained
        // dataset updates can make things nicer, but this implementation is simple.
        return -2;
    }

    /**
     * Callers must notify the adapter after this, since nothing here does.
     */
    public void setImages(List<Storefront.ImageEdge> images, boolean showCaptions) {
        this.images = images;
        this.showCaptions = showCaptions;
    }
}
