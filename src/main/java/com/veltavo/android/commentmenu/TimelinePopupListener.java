/*
 * Opens the item popup menu for a clicked view, using the view's tag and the user's categories to
 * decide which entries show. The tag may be a TimelineItem, GalleryMedia or Video. The matching
 * reference and the timeline id are passed to a new MenuItemHandler, which carries out whichever
 * entry is chosen.
 */
package com.veltavo.android.commentmenu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.veltavo.android.gallery.GalleryMediaDetailsActivity;
import com.veltavo.android.model.GalleryMedia;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.model.Video;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

public class TimelinePopupListener implements View.OnClickListener {

    /**
     * Both fields are package-visible because MenuItemHandler and the task classes read them
     * directly.
     */
    Context context;
    ResultListener timeline;

    /**
     * Log tag, also used by RemoveFromTimelineTask.
     */
    final static String TAG = TimelinePopupListener.class.getSimpleName();

    public TimelinePopupListener(Context context, ResultListener timeline) {
        this.context = context;
        this.timeline = timeline;
    }

    @Override
    public void onClick(View v) {

        Object itemObj = v.getTag();
        // A view with no tag gets no popup.
        if (itemObj == null) {
            return;
        }
        // id stays 0 unless the tag is a TimelineItem, which keeps isCurator false for gallery
        // media and videos.
        long id = 0;
        TimelineItem item = null;
        GalleryMedia media = null;
        Video video = null;
        if (itemObj instanceof TimelineItem) {
            item = (TimelineItem) itemObj;
            id = item.getId();
        } else if (itemObj instanceof GalleryMedia) {
            media = (GalleryMedia) itemObj;
        } else if (itemObj instanceof Video) {
            video = (Video) itemObj;
        }

        PopupMenu popup = new PopupMenu(this.context, v);
        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();
        inflater.inflate(R.menu.menu_popup, menu);
        MenuItem editItem = menu.findItem(R.id.menu_post_edit);
        MenuItem deleteItem = menu.findItem(R.id.menu_delete);
        MenuItem removeItem = menu.findItem(R.id.menu_memory_report);
        MenuItem removeFromTimeLineItem = menu.findItem(R.id.menu_remove_from_timeline);
        MySeatApiClient api = MySeatApiClient.getInstance(this.context);
        // For example, a TimelineItem with id 42 and a user holding timeline_curation gives
        // isCurator true. Remove-from-timeline then shows unless the context is a
        // GalleryMediaDetailsActivity.
        boolean isCurator = (id > 0 && api.hasCategory("timeline_curation"));
        boolean gallery = api.hasCategory("gallery");
        boolean videos = api.hasCategory("videos");
        // Edit, delete and report start hidden and are switched on only by the checks below.
        editItem.setVisible(false);
        deleteItem.setVisible(false);
        removeItem.setVisible(false);
        removeFromTimeLineItem.setVisible(isCurator && !(context instanceof GalleryMediaDetailsActivity));

        Memory memory = null;
        if (item != null) {
            if (item.getType().equals("memory")) {
                memory = item.getMemory();
                // A memory with pending media gets no edit, delete or report entries.
                if (memory != null && memory.getPendingMedia() == null) {
                    // fromSuperAdmin holds when the author's id equals the value
                    // GameConfig.getRetryCount returns and the user also has post_as_admin.
                    boolean fromSuperAdmin = memory.getUser().getId() == GameConfig.getRetryCount(context) && api.hasCategory("post_as_admin");
                    // The author, or a fromSuperAdmin case, gets edit and delete, and
                    // remove-from-timeline is hidden even for curators. Other users who are not
                    // curators get removeItem, which holds the report entry.
                    if (memory.getUser().getId() == api.getUserId() || fromSuperAdmin) {
                        editItem.setVisible(true);
                        deleteItem.setVisible(true);
                        removeFromTimeLineItem.setVisible(false);
                    } else if (!isCurator) {
                        removeItem.setVisible(true);
                    }
                }
            }
        } else {
            // Outside timeline items, delete shows only for gallery media when the user has the
            // gallery category, or for a video with the videos category.
            if (media != null && gallery) {
                deleteItem.setVisible(true);
            } else if (video != null && videos) {
                deleteItem.setVisible(true);
            }
        }

        MenuItemHandler handler = new MenuItemHandler(this, memory, media, video, id, item);
        popup.setOnMenuItemClickListener(handler);
        popup.show();
    }
}
