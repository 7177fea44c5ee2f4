/*
 * Binds one user row: the name text, an avatar loaded from the user's picture or a default
 * drawable, and optional delete or accept/deny controls. Callers turn the controls on with
 * enableDelete or enableAccept before bind. Nothing clears these flags, so once enabled, a holder
 * shows those controls for every item it binds afterwards.
 */
package com.veltavo.android.holders;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltavo.android.util.prefs.LogoImageLoader;
import com.veltavo.android.ui.UserListItem;
import com.veltavo.gherbo.R;

public class UserListViewHolder {
    private Context context;
    private ImageView avatar;
    private int imageWidth;
    private int imageHeight;
    private TextView nameLabel;
    private boolean deleteEnabled = false;
    private boolean acceptDenyEnabled = false;

    public ImageView deleteIcon;
    public Button acceptButton;
    public Button denyButton;
    public View divider;

    /**
     * width and height are kept so bind can pick the best-sized picture image for the avatar.
     */
    public UserListViewHolder(Context context, View view, int width, int height) {
        this.context = context;
        avatar = (ImageView) view.findViewById(R.id.img_user);
        nameLabel = (TextView) view.findViewById(R.id.lbl_name);
        deleteIcon = (ImageView) view.findViewById(R.id.delete_icon);
        acceptButton = (Button) view.findViewById(R.id.accept_btn);
        denyButton = (Button) view.findViewById(R.id.deny_btn);
        divider = (View) view.findViewById(R.id.divider);

        imageWidth = width;
        imageHeight = height;
    }

    public void bind(UserListItem item) {
        // A null item or a header item leaves every view as it was, including content from an
        // earlier bind.
        if (item != null && !item.isHeader()) {
            nameLabel.setText(item.getName());
            if (item.getPicture() != null) {
                LogoImageLoader.withUrl(context, item.getPicture().getBestImage(imageWidth, imageHeight).getSourceURL())
                        .loadInto(avatar);
                avatar.setVisibility(View.VISIBLE);
            }
            else {
                LogoImageLoader.withResource(context, R.drawable.default_avatar)
                        .loadInto(avatar);
                avatar.setVisibility(View.VISIBLE);
            }

            // Each control gets its tag only while it is shown; a hidden control keeps whatever
            // tag it already had.
            if (deleteEnabled) {
                deleteIcon.setTag("delete");
                deleteIcon.setVisibility(View.VISIBLE);
            }
            else {
                deleteIcon.setVisibility(View.GONE);
            }

            if (acceptDenyEnabled) {
                acceptButton.setTag("accept");
                acceptButton.setVisibility(View.VISIBLE);
                denyButton.setTag("deny");
                denyButton.setVisibility(View.VISIBLE);
            }
            else {
                acceptButton.setVisibility(View.GONE);
                denyButton.setVisibility(View.GONE);
            }

            divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The flag is read on the next bind, so calling this after bind changes nothing until the row
     * is bound again.
     */
    public void enableAccept() {
        acceptDenyEnabled = true;
    }

    public void enableDelete() {
        deleteEnabled = true;
    }
}
