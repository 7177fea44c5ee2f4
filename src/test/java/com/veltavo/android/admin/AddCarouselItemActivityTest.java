/*
 * As an admin, fills a carousel-item form by opening each target picker, choosing in it, and
 * passing the picker's result back to the form by hand, because Robolectric does not deliver
 * activity results between activities by itself. The form is then saved and the server's carousel
 * items are checked. Two more tests check that the shop-item picker lists the team's products and
 * that an existing item opens with its headline.
 */
package com.veltavo.android.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.veltavo.android.AppRun;
import com.veltavo.gherbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddCarouselItemActivityTest extends AdminSession {
    /** Taps the row at the position in a target picker's list and hands its result back to the form. */
    @SuppressWarnings("unchecked")
    private static void pick(Activity form, Activity picker, int position) {
        // A negative position skips the tap, for screens whose result is set another way, such as
        // the label screen saved through its menu.
        if (position >= 0) {
            androidx.recyclerview.widget.RecyclerView rows = picker.findViewById(R.id.items_view);
            androidx.recyclerview.widget.RecyclerView.Adapter adapter = rows.getAdapter();
            // The row is created and bound straight from the adapter, not taken from the laid-out
            // list, so any position can be tapped even if it isn't on screen.
            androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            holder.itemView.performClick();
        }
        // receiveResult hands the picker's result code and data to the form, keyed by the picker's
        // own start intent so the form can match it to its request.
        shadowOf(form).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void aNewItemPointingAtAPickedVideoIsSaved() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddCarouselItemActivity.class);
        intent.putExtra("type", "carousel");
        // The Parcelable cast selects the Parcelable overload of putExtra for the team.
        intent.putExtra("team", (android.os.Parcelable) client.getTeam(0));
        AddCarouselItemActivity form = AppRun.start(intent);
        ((EditText) form.findViewById(R.id.headline)).setText("Watch the coach");

        form.findViewById(R.id.type_row).performClick();
        pick(form, AppRun.next(form), 25 + 3); // the item types follow the 25 page types; video_details is the 4th
        form.findViewById(R.id.item_row).performClick();
        pick(form, AppRun.next(form), 0);
        form.findViewById(R.id.action_label_row).performClick();
        Activity label = AppRun.next(form);
        ((EditText) label.findViewById(R.id.target_text)).setText("Watch");
        // Saving from the menu sets the label screen's result; pick with -1 then only passes that
        // result to the form.
        shadowOf(label).clickMenuItem(R.id.save);
        pick(form, label, -1);
        shadowOf(form).clickMenuItem(R.id.save);
        AppRun.settle();

        assertTrue(form.isFinishing());
        // The new item must appear in getCarouselItems(0, null) with both the typed headline and
        // the typed label.
        assertTrue(client.getCarouselItems(0, null).stream()
                .anyMatch(c -> "Watch the coach".equals(c.getHeadline()) && "Watch".equals(c.getTargetText())));
    }

    @Test
    public void theTeamShopsProductsAreOfferedAsTargets() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetTargetItemActivity.class);
        intent.putExtra("action_type", "shop_item");
        intent.putExtra("team", (android.os.Parcelable) client.getTeam(0));
        Activity picker = AppRun.start(intent);
        assertTrue(AppRun.texts(picker).toString(), AppRun.texts(picker).contains("Home jersey"));
    }

    @Test
    public void aCarouselItemOpensForEditing() {
        // editFirst opens the first carousel entry, which must show its headline.
        Activity activity = editFirst("carousel", 0);
        assertTrue(AppRun.texts(activity).toString(), AppRun.texts(activity).contains("Home opener"));
    }
}
