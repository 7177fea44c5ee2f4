/*
 * Binds one schedule row to an Event. The constructor looks up the row's views with ButterKnife
 * and hides the comment, like and count views. bind then fills the title, time, address and image
 * from the event's FestivalEvent, and it wires the click, touch, share and favourite handlers. The
 * type given at construction decides how the text is laid out, and it is passed on to
 * EventActivity when the row is opened. A favourite tap starts a FavouriteTask with the listener
 * from the constructor, and a new tap is ignored while the previous task is still running and not
 * cancelled.
 */
package com.veltavo.android.greyCup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veltavo.android.favourite.FavouriteListener;
import com.veltavo.android.favourite.FavouriteTask;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.FestivalEvent;
import com.veltavo.android.timeline.EventActivity;
import com.veltavo.android.ui.TransitionTouchListener;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

public class ScheduleItemViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.image)
    ImageView image;
    @BindView(R.id.nb_comments_likes_wrapper)
    ViewGroup nbCommentsLikesWrapper;
    @BindView(R.id.comment_wrapper)
    ViewGroup commentWrapper;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.address)
    TextView address;
    @BindView(R.id.time)
    TextView time;

    @BindView(R.id.like_button)
    ViewGroup likeButton;
    @BindView(R.id.btn_comments)
    ViewGroup btnComments;
    @BindView(R.id.share_button)
    ViewGroup shareButton;

    @BindView(R.id.btn_favourite)
    ViewGroup btnFavourite;
    @BindView(R.id.icon_favourite)
    ImageView iconFavourite;
    /**
     * Handed to every FavouriteTask started here. VenueDetailsActivity passes itself, so its
     * onFavourited is the listener for its rows.
     */
    private FavouriteListener listener;
    private Activity activity;
    /**
     * Read by bind to choose the text layout. With 1, the address shows the location name and the
     * row may use the featured image. With 0, the address shows the long date and part of the
     * location is added to the time. Any other value leaves the address text as it was.
     */
    private int type;
    /**
     * The last task started by toggleFavourite, kept so that a tap while it is still running can
     * be ignored.
     */
    private FavouriteTask favouriteTask;

    public ScheduleItemViewHolder(View view, Activity activity, int type, FavouriteListener listener) {
        super(view);
        ButterKnife.bind(this, view);
        this.listener = listener;
        this.activity = activity;
        this.type = type;
        // These four views are hidden once here, and nothing in this class shows them again, so
        // the rows never show comment or like controls.
        commentWrapper.setVisibility(View.GONE);
        nbCommentsLikesWrapper.setVisibility(View.GONE);

        likeButton.setVisibility(View.GONE);
        btnComments.setVisibility(View.GONE);
    }

    /**
     * The cast means Event must implement Parcelable, or it throws. The holder's type goes along
     * as an extra, so the opened screen knows which mode the row was in.
     */
    private void openEvent(Event event, View view) {
        Intent intent = new Intent(activity, EventActivity.class);
        intent.putExtra("active_event", (Parcelable) event);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    /**
     * Sends the event's website URL as plain text through the system chooser. bind only wires this
     * when that URL is non-empty.
     */
    private void share(FestivalEvent festivalEvent, View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, festivalEvent.getWebsiteURL());
        sendIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(sendIntent, "Share link using"));
    }

    /**
     * Ignores the tap while an earlier task exists, is not cancelled and has not finished.
     * Otherwise it starts a new task with the event's current favourited flag. The star is not
     * changed here; it follows the event the next time the row is bound.
     */
    private void toggleFavourite(Event event, View v) {
        if (favouriteTask != null && !favouriteTask.isCancelled() && favouriteTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        favouriteTask = new FavouriteTask(activity, event.isHasFavourited(), event, listener);
        favouriteTask.execute();
    }


    /**
     * Runs each time the adapter shows a position, and holders are reused between positions. That
     * is why the share button's visibility and the star icon are set in both branches, so nothing
     * is carried over from the previous event.
     */
    public void bind(final Event event) {
        final FestivalEvent festivalEvent = event.getFestivalEvent();
        time.setText(festivalEvent.getTimeSlot());

        boolean isFeatured = false;
        title.setText(festivalEvent.getTitle());

        // With type 0, a location name of "Hall A - Room 2" splits into two parts, so a time of
        // "7:00 PM" becomes "7:00 PM (Room 2)". A name without " - " leaves the time as it is.
        // With type 1, the row is featured only when the version code equals 528.
        switch (type) {
            case 1:
                address.setText(festivalEvent.getLocationName());
                isFeatured = GameConfig.getVersionCode(activity) == 528L;
                break;
            case 0:
                String[] splits = TextUtils.split(festivalEvent.getLocationName(), " - ");

                // Append the part of the location name after " - " to the time slot
                if (splits.length > 1) {
                    time.setText(time.getText() + " (" + TextUtils.split(festivalEvent.getLocationName(), " - ")[1] + ")");
                }

                address.setText(festivalEvent.getFormattedDateLong());
                break;
            default:
                break;
        }
        String url;


        // A featured row hides the separator, if the layout has one, and uses the featured image
        // instead of the square one.
        if (isFeatured) {
            View view = itemView.findViewById(R.id.separator);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            url = festivalEvent.getImageFeatured();


        } else {
            url = festivalEvent.getImageSquare();
        }
        // A null or empty URL skips the load and leaves the ImageView as it is.
        if (url != null && !url.equals("")) {
            Picasso.get().load(
                    url
            ).into(image);
        }
        itemView.setOnClickListener(view -> {
            openEvent(event, view);
        });

        if (festivalEvent.getWebsiteURL() != null && !festivalEvent.getWebsiteURL().equals("")) {
            View.OnClickListener shareListener = view -> {
                share(festivalEvent, view);
            };
            shareButton.setOnClickListener(shareListener);
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }

        // The row background must be a TransitionDrawable, or this cast throws ClassCastException.
        // That drawable is handed to the touch listener set on the row.
        TransitionTouchListener touchListener = new TransitionTouchListener((TransitionDrawable) itemView.getBackground());
        itemView.setOnTouchListener(touchListener);

        // The star reflects the favourited flag of the event as passed in, so it changes only when
        // a new Event is bound.
        if (event.isHasFavourited()) {
            iconFavourite.setImageDrawable(activity.getDrawable(R.drawable.star_full));
        } else {
            iconFavourite.setImageDrawable(activity.getDrawable(R.drawable.star_empty));
        }
        btnFavourite.setOnClickListener(v -> {
            toggleFavourite(event, v);
        });
    }


}
