/*
 * Lays out one or more images of a timeline entry inside a two-column layout, sizing each cell
 * from the image proportions and the screen size. Subclasses supply bind and createImageCell.
 * bindImages reads the picture list from either an InstagramMedia or a Memory and picks a layout
 * from the picture count. It then asks createImageCell for each cell, passing the picture index
 * and the pixel size that cell should take. The layout passed in must hold two LinearLayout
 * columns as its first two children, and both are emptied and refilled on every call.
 */
package com.veltavo.android.holders;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.Image;
import com.veltavo.android.model.InstagramImage;
import com.veltavo.android.model.InstagramMedia;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.Picture;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.ui.RoundedLinearLayout;
import com.veltavo.gherbo.R;

public abstract class TimelineItemViewHolder extends RecyclerView.ViewHolder {

    public abstract void bind(TimelineItem item);

    protected TimelineItem item;
    protected View view;
    protected int viewType;

    public TimelineItemViewHolder(View view, int viewType) {
        super(view);
        this.view = view;
        this.viewType = viewType;
    }

    /**
     * The default throws UnsupportedOperationException naming the runtime class, so any subclass
     * that calls bindImages must override this and return a cell sized width by height for the
     * picture at position.
     */
    protected RoundedLinearLayout createImageCell(ApiModel model, int position, int width, int height) {
        throw new UnsupportedOperationException("Type "+getClass().getName()+" does not support createImageCell");
    }

    /**
     * Only InstagramMedia and Memory models are accepted; any other model throws before the layout
     * is touched. imageWidth is the full row width, while imageHeight only steers which Image size
     * getBestImage picks for Memory pictures.
     */
    void bindImages(Activity activity, ApiModel model, LinearLayout imageLayout, int imageWidth, int imageHeight) {

        boolean isInstagram = (model instanceof InstagramMedia);

        int picSize;
        Memory memory = null;
        InstagramMedia media = null;
        if (isInstagram) {
            media = (InstagramMedia)model;
            picSize = media.getImages().size();
        }
        else if (model instanceof Memory) {
            memory = (Memory)model;
            picSize = memory.getPictures().size();
        }
        else {
            throw new UnsupportedOperationException("Unsupported TimelineModel: "+model.getClass().getName());
        }

        // maxAR is screen height over four times screen width. A 1080 by 1920 screen gives 1920 /
        // 4320, about 0.44, and a two-picture average height-over-width below that counts as wide.
        int maxHeight = ScreenMetrics.getInstance(activity).getHeight();
        float maxAR = (float)maxHeight / (float)(ScreenMetrics.getInstance(activity).getWidth() * 4);

        // Single images and three-image groups are capped at half the screen height.
        int singleMaxHeight = maxHeight / 2;

        ((LinearLayout)imageLayout.getChildAt(0)).removeAllViewsInLayout();
        ((LinearLayout)imageLayout.getChildAt(1)).removeAllViewsInLayout();
        imageLayout.setVisibility(View.VISIBLE);

        float aspectRatio = 0;
        int newWidth = 0;
        int newHeight = 0;

        // Java matches case 3 by value even though it follows default, so default handles every
        // count other than one and three.
        switch (picSize) {
            case 1:

                ((LinearLayout)imageLayout.getChildAt(1)).setVisibility(View.GONE);

                int height;
                int width;
                if (memory != null) {
                    Image image = memory.getPictures().get(0).getBestImage(imageWidth, imageHeight);
                    height = image.getHeight();
                    width = image.getWidth();
                }
                else {
                    InstagramImage image = media.getImages().get(0);
                    height = image.getHeight();
                    width = image.getWidth();
                }

                // The dark platform ignores the image's own proportions and scales a fixed 620 by
                // 460 box to the row width, e.g. imageWidth 310 gives 230.
                if (GameConfig.getPlatform(activity).equals("dark")) {
                    newHeight = imageWidth * 460 / 620;
                } else {
                    // Multiplying before dividing keeps integer precision: a 800 wide by 600 high
                    // image in a 400 pixel row gives 600 * 400 / 800 = 300.
                    newHeight = height * imageWidth / width;
                    if (newHeight > singleMaxHeight) newHeight = singleMaxHeight;
                }

                newWidth = imageWidth;
                ((LinearLayout)imageLayout.getChildAt(0)).addView(createImageCell(model, 0, newWidth, newHeight));
            break;
            default:

                ((LinearLayout)imageLayout.getChildAt(1)).setVisibility(View.VISIBLE);

                aspectRatio = 0f;
                if (memory != null) {
                    for (Picture picture : memory.getPictures()) {
                        Image image = picture.getBestImage(imageWidth, imageHeight);
                        aspectRatio += (float) image.getHeight() / (float) image.getWidth();
                    }
                } else {
                    for (InstagramImage image : media.getImages()) {
                        aspectRatio += (float) image.getHeight() / (float) image.getWidth();
                    }
                }
                // This is the average height-over-width of all pictures; ratios 0.5 and 1.0 give
                // 0.75, so a 400 pixel row gets newHeight 300.
                aspectRatio = aspectRatio / (float)picSize;

                newHeight = (int)(imageWidth * aspectRatio);

                // two wide images are placed one above the other in the first column
                if (aspectRatio < maxAR && picSize == 2) {
                    ((LinearLayout)imageLayout.getChildAt(1)).setVisibility(View.GONE);
                    newWidth = imageWidth;
                    ((LinearLayout)imageLayout.getChildAt(0)).addView(createImageCell(model, 0, newWidth, newHeight));
                    ((LinearLayout)imageLayout.getChildAt(0)).addView(createImageCell(model, 1, newWidth, newHeight));
                }
                else {
                    // Grid fallback: each cell is half the row width and half of newHeight, and
                    // cells alternate columns, so with four pictures 0 and 2 go left and 1 and 3
                    // go right.
                    newWidth = imageWidth / 2;
                    for (int i = 0; i < picSize; i++) {
                        RoundedLinearLayout imageCell = createImageCell(model, i, newWidth, newHeight / 2);
                        if (i % 2 == 0)
                            ((LinearLayout)imageLayout.getChildAt(0)).addView(imageCell);
                        else
                            ((LinearLayout)imageLayout.getChildAt(1)).addView(imageCell);
                    }
                }
                break;
            case 3:

                ((LinearLayout)imageLayout.getChildAt(1)).setVisibility(View.VISIBLE);
                // The picture with the largest height-over-width gets the full-height cell. The
                // strict comparison keeps the first one on ties, and indexOf reports the position
                // of the first equal element.
                int tallIndex = 0;
                float maxAspectRatio = 0f;
                if (memory != null) {
                    for (Picture picture : memory.getPictures()) {
                        Image image = picture.getBestImage(imageWidth, imageHeight);
                        aspectRatio = (float) image.getHeight() / (float) image.getWidth();
                        if (aspectRatio > maxAspectRatio) {
                            tallIndex = memory.getPictures().indexOf(picture);
                            maxAspectRatio = aspectRatio;
                        }
                    }
                }
                else {
                    for (InstagramImage image : media.getImages()) {
                        aspectRatio = (float)image.getHeight() / (float)image.getWidth();
                        if (aspectRatio > maxAspectRatio) {
                            tallIndex = media.getImages().indexOf(image);
                            maxAspectRatio = aspectRatio;
                        }
                    }
                }

                // The tall picture counts at half its ratio because it spans the two stacked cells
                // of the other column.
                aspectRatio = 0f;
                if (memory != null) {
                    for (Picture picture : memory.getPictures()) {
                        Image image = picture.getBestImage(imageWidth, imageHeight);
                        if (memory.getPictures().indexOf(picture) == tallIndex)
                            aspectRatio += ((float) image.getHeight() / (float) image.getWidth())/2;
                        else
                            aspectRatio += (float) image.getHeight() / (float) image.getWidth();
                    }
                }
                else {
                    for (InstagramImage image : media.getImages()) {
                        if (media.getImages().indexOf(image) == tallIndex)
                            aspectRatio += ((float)image.getHeight() / (float)image.getWidth())/2;
                        else
                            aspectRatio += (float)image.getHeight() / (float)image.getWidth();
                    }
                }
                // For example, ratios 2.0 (tall), 0.75 and 0.75 sum to 1.0 + 0.75 + 0.75 = 2.5,
                // which over three is about 0.83, so a 600 pixel row gets newHeight 500 before the
                // cap.
                aspectRatio = aspectRatio / (float)picSize;

                newHeight = (int)(imageWidth * aspectRatio);
                if (newHeight > singleMaxHeight) newHeight = singleMaxHeight;
                newWidth = imageWidth / 2;

                // This margin is added only to a tall cell placed in the second column (tallIndex
                // 1 or 2), and the resource value is multiplied by display density here.
                int dimenMargin = (int)(activity.getResources().getDimension(R.dimen.memory_img_top_margin) * activity.getResources().getDisplayMetrics().density);
                // The order of addView sets the vertical order within a column; for tallIndex 1,
                // pictures 0 and 2 stack on the left and picture 1 stands alone on the right.
                switch (tallIndex) {
                    case 0:
                        ((LinearLayout)imageLayout.getChildAt(0)).addView(createImageCell(model, 0, newWidth, newHeight));
                        ((LinearLayout)imageLayout.getChildAt(1)).addView(createImageCell(model, 1, newWidth, newHeight / 2));
                        ((LinearLayout)imageLayout.getChildAt(1)).addView(createImageCell(model, 2, newWidth, newHeight / 2));
                        break;

                    case 1:
                        ((LinearLayout)imageLayout.getChildAt(0)).addView(createImageCell(model, 0, newWidth, newHeight / 2));
                        ((LinearLayout)imageLayout.getChildAt(1)).addView(createImageCell(model, 1, newWidth, newHeight + dimenMargin));
                        ((LinearLayout)imageLayout.getChildAt(0)).addView(createImageCell(model, 2, newWidth, newHeight / 2));
                        break;

                    case 2:
                        ((LinearLayout)imageLayout.getChildAt(0)).addView(createImageCell(model, 0, newWidth, newHeight / 2));
                        ((LinearLayout)imageLayout.getChildAt(0)).addView(createImageCell(model, 1, newWidth, newHeight / 2));
                        ((LinearLayout)imageLayout.getChildAt(1)).addView(createImageCell(model, 2, newWidth, newHeight + dimenMargin));
                }
                break;
        }
    }
}
