/*
 * Shows a row picture as a circular thumbnail, or as a text badge of initials when there is no
 * picture. The constructor looks up the picture, initials and text views once. Subclasses call
 * bindPicture on each bind, and it switches which of the two picture views is visible; hidePicture
 * hides both.
 */
package com.veltavo.android.holders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltavo.android.model.Image;
import com.veltavo.android.model.Picture;
import com.veltavo.android.util.CircleTransformation;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

public abstract class PictureItemHolder {

    protected Context context;
    protected ImageView pictureView;
    protected TextView nameView;
    protected TextView subtitleView;
    protected TextView noPictureView;

    public PictureItemHolder(Context context,View view) {
        this.context = context;
        pictureView = (ImageView) view.findViewById(R.id.picture);
        nameView = (TextView) view.findViewById(R.id.name);
        subtitleView = (TextView) view.findViewById(R.id.subtitle);
        noPictureView = (TextView) view.findViewById(R.id.no_picture);
    }

    /**
     * Neither the image nor the badge takes space after this; the next bindPicture call makes one
     * of them visible again.
     */
    public void hidePicture(){
        noPictureView.setVisibility(View.GONE);
        pictureView.setVisibility(View.GONE);
    }

    protected void bindPicture(Picture picture,String name){
        if(picture != null){
            noPictureView.setVisibility(View.GONE);
            pictureView.setVisibility(View.VISIBLE);
            // The scale is the horizontal dpi divided by 160, so at an xdpi of 320 the scale is 2
            // and the best image for 160x160 pixels is requested.
            float scale = context.getResources().getDisplayMetrics().xdpi / 160;
            Image thumbnail = picture.getBestImage(Math.round(80*scale),Math.round(80*scale));
            int borderColor = context.getResources().getColor(R.color.lightgrey2);
            Picasso.get().load(thumbnail.getSourceURL())
                    .transform(new CircleTransformation(borderColor, 1))
                    .into(pictureView);
        }else{
            noPictureView.setVisibility(View.VISIBLE);
            pictureView.setVisibility(View.GONE);
            // initials from the first one or two words of the name
            String[] nameSplit = name.trim().split(" +");
            String capsName;
            if(nameSplit.length == 1){
                // Math.min keeps an empty name from throwing: "" splits to one empty word, so the
                // badge text is "".
                capsName = nameSplit[0].substring(0,Math.min(1,nameSplit[0].length()));
            }else{
                capsName = nameSplit[0].substring(0,1) + nameSplit[1].substring(0,1);
            }
            noPictureView.setText(capsName);
        }
    }
}
