/*
 * Shows one carousel item as a card: a headline, an optional subtitle, an icon picked from the
 * item's target link, an action button and a picture loaded with Picasso. newInstance stores the
 * item in the arguments Bundle, onCreate reads it back into carouselItem, and onCreateView binds
 * every view from it. A click on the action button goes to handleActionClick. One fixed target
 * opens a bottom sheet with three external links. Any other target starts an ACTION_VIEW intent,
 * and a toast is shown if no app can handle it.
 */
package com.veltavo.android.timeline;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.veltavo.android.model.CarouselItem;
import com.veltavo.android.model.Image;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.util.StringUtils;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

public class SpecialEventFragment extends Fragment {
    public static final String TAG = CarouselItemFragment.class.getSimpleName();

    /**
     * Key that newInstance uses to put the item into the arguments Bundle and that onCreate uses
     * to read it back.
     */
    private static final String CAROUSEL_ITEM = "carousel_item";

    /**
     * Set only in onCreate, from the arguments. onCreateView and handleActionClick both
     * dereference it, so the fragment must be created through newInstance.
     */
    private CarouselItem carouselItem;
    private ImageView pictureView;
    private TextView headlineView;
    private TextView subtitleView;
    private Button actionButton;
    private ImageView iconView;

    /**
     * Opens the hoodie download page.
     */
    private void openHoodiePage(final BottomSheetDialog bottomSheetDialog, final View view) {
        Intent bundleIntent = new Intent(Intent.ACTION_VIEW);
        bundleIntent.setData(Uri.parse("https://sampleartist-store.example/products/662088-anxiety-hoodie-digital-download"));
        startActivity(bundleIntent);
        // The sheet is dismissed right after the launch, so it is already closed when the user
        // comes back to the fragment.
        bottomSheetDialog.dismiss();
    }

    /**
     * Opens the play store page for the album.
     */
    private void openPlayStorePage(final BottomSheetDialog bottomSheetDialog, final View view) {
        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
        playStoreIntent.setData(Uri.parse("https://play.google.com/store/music/album/Sample_Artist_PTSD?id=Bq5xhykrjg272vqyrbgpnl4jlpu"));
        startActivity(playStoreIntent);
        // Same order as in openHoodiePage: launch first, then close the sheet.
        bottomSheetDialog.dismiss();
    }

    /**
     * Opens the ToneDen page for the album.
     */
    private void openToneDenPage(final BottomSheetDialog bottomSheetDialog, final View view) {
        Intent appleMusicIntent = new Intent(Intent.ACTION_VIEW);
        appleMusicIntent.setData(Uri.parse("https://www.toneden.io/sampleartist/post/be-the-first-to-hear-ptsd"));
        startActivity(appleMusicIntent);
        // Closes the sheet once the page has been launched.
        bottomSheetDialog.dismiss();
    }
    
    /**
     * Handles the behavior when the action button is clicked.
     *
     * @param intent the intent to handle
     * @param view the view that was clicked
     */
    private void handleActionClick(final Intent intent,
                                   final View view) {

        // The target is non-null here because onCreateView attaches this click handler only when
        // the target is non-empty. Matching is by exact string, so a target with extra query text
        // does not open the sheet.
        if (carouselItem.getTarget().equals("sampleartist://preorderptsd")) {

            // Without a context (fragment detached) nothing is shown. The return below still runs,
            // so the generic intent is never started for this target.
            if (getContext() != null) {
                // A null parent is passed because the dialog supplies its own container through
                // setContentView.
                View preOrderPtsdSheet = getLayoutInflater().inflate(R.layout.sheet_album_pre_order,
                        null);

                final BottomSheetDialog bottomSheetDialog =
                        new BottomSheetDialog(getContext());

                bottomSheetDialog.setContentView(preOrderPtsdSheet);
                // Cancelable, so a back press or a tap outside the sheet dismisses it without
                // choosing an option.
                bottomSheetDialog.setCancelable(true);
                TextView bundle = (TextView) preOrderPtsdSheet.findViewById(R.id.bundle);
                TextView playStore = (TextView) preOrderPtsdSheet.findViewById(R.id.play_store);
                TextView appleMusic = (TextView) preOrderPtsdSheet.findViewById(R.id.spotify);

                // Each lambda captures the same dialog, so whichever option is tapped opens its
                // page and also closes the sheet.
                bundle.setOnClickListener(v -> openHoodiePage(bottomSheetDialog, v));
                playStore.setOnClickListener(v -> openPlayStorePage(bottomSheetDialog, v));
                appleMusic.setOnClickListener(v -> openToneDenPage(bottomSheetDialog, v));

                bottomSheetDialog.show();
            }

            return;
        }

        // If no installed app can handle the target's scheme, startActivity throws
        // ActivityNotFoundException. A short toast is shown instead of letting the fragment crash.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.activity_not_found),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passing the item through setArguments rather than a field lets the framework restore it when
     * it recreates the fragment, because onCreate reads it back from getArguments.
     */
    public static SpecialEventFragment newInstance(final CarouselItem carouselItem) {
        SpecialEventFragment item = new SpecialEventFragment();
        Bundle args = new Bundle();
        args.putParcelable(CAROUSEL_ITEM, carouselItem);
        item.setArguments(args);
        return item;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are null only when the fragment was built without newInstance. carouselItem
        // then stays null and onCreateView fails on its first use.
        Bundle args = getArguments();
        if (args != null) {
            carouselItem = (CarouselItem)
                    args.getParcelable(CAROUSEL_ITEM);
        }
    }

    /**
     * Finds and sets up all the elements that will be shown on the screen.
     *
     * @param inflater inflates the layout
     * @param container the parent view
     * @param savedInstanceState the saved state
     * @return the inflated view
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ViewGroup specialEventView =
                (ViewGroup) inflater.inflate(R.layout.fragment_special_event_item,
                        container,
                        false);

        this.headlineView = specialEventView.findViewById(R.id.headline);
        this.subtitleView = specialEventView.findViewById(R.id.subtitle);
        this.actionButton = specialEventView.findViewById(R.id.action_btn);
        this.iconView = specialEventView.findViewById(R.id.icon_left);
        this.pictureView = specialEventView.findViewById(R.id.carousel_picture);

        // Set custom fonts
        Typeface boldTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/futurabt-bold-opentype.otf");

        // The bold face is shared by the headline and the action button; the light face is used
        // only for the subtitle.
        Typeface lightTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/futurabt-light-opentype.otf");

        this.headlineView.setTypeface(boldTypeface);
        this.subtitleView.setTypeface(lightTypeface);
        this.actionButton.setTypeface(boldTypeface);

        // Set text values
        this.headlineView.setText(this.carouselItem.getHeadline());

        // The subtitle is shown only when it is non-null and non-empty. Otherwise it is removed
        // from layout, and the headline is repositioned to use the freed space.
        if (this.carouselItem.getSubtitleOne() != null &&
            !this.carouselItem.getSubtitleOne().equals("")) {
            this.subtitleView.setText(this.carouselItem.getSubtitleOne());
        } else {
            this.subtitleView.setVisibility(View.GONE);

            // The cast assumes the headline's parent in this layout is a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) this.headlineView.getLayoutParams();
            // -1 is RelativeLayout.TRUE and turns centering on. 0 clears ALIGN_PARENT_TOP so it
            // does not fight the centering. START_OF keeps the headline clear of the action
            // button, and two lines are allowed in the space the subtitle left.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.START_OF, R.id.action_btn);
            this.headlineView.setMaxLines(2);
            // Setting the params again makes the changed rules take effect on the next layout
            // pass.
            this.headlineView.setLayoutParams(layoutParams);
        }

        // The star is the default icon unless the version code is 613; with 613 the layout's own
        // drawable stays. A target match further down can replace either.
        if (GameConfig.getVersionCode(getContext()) != 613L) {
            this.iconView.setImageDrawable(
                    getContext().getDrawable(R.drawable.special_event_star));
        }

        // Without a non-empty target the action button is hidden and no click handler is attached.
        if (this.carouselItem.getTarget() != null &&
           !this.carouselItem.getTarget().equals("")) {

            // The intent is built once here and reused on every click of the button.
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(this.carouselItem.getTarget()));

            // The icon checks below compare prefixes against this stripped string, not against the
            // raw target.
            String dataString = StringUtils.stripSchemeAndQuery(intent.getDataString());

            if (dataString != null &&
                !dataString.equals("") &&
                this.iconView != null) {

                // Branches are tested in order and the first match wins. For example,
                // "eventpromotions..." gets the auction icon even though it also contains
                // "promotion". A string that matches no branch keeps the icon chosen above.
                if (dataString.startsWith("auction") ||
                    dataString.startsWith("eventpromotions")) {

                    this.iconView.setImageDrawable(
                            getContext().getDrawable(R.drawable.special_event_auction));
                } else if (dataString.contains("promotion") ||
                        dataString.startsWith("shop")) {

                    this.iconView.setImageDrawable(
                            getContext().getDrawable(R.drawable.special_event_shop));
                } else if (dataString.startsWith("music") ||
                        dataString.startsWith("musicstore") ||
                        dataString.startsWith("track")) {

                    this.iconView.setImageDrawable(
                            getContext().getDrawable(R.drawable.special_event_music));
                } else if (dataString.startsWith("members")) {
                    this.iconView.setImageDrawable(
                            getContext().getDrawable(R.drawable.special_event_star));
                } else if (dataString.startsWith("tickets")) {
                    this.iconView.setImageDrawable(
                            getContext().getDrawable(R.drawable.special_event_tickets));
                }

            }

            // The lambda captures the final intent, so handleActionClick always receives the
            // intent built from this item's target.
            this.actionButton.setOnClickListener(v -> handleActionClick(intent, v));
            this.actionButton.setText(this.carouselItem.getTargetText());
        } else {
            this.actionButton.setVisibility(View.GONE);
        }

        // The picture is loaded only when the layout has the view and the item carries a picture.
        // Otherwise the view keeps whatever the layout defines.
        if (this.pictureView != null && this.carouselItem.getPicture() != null) {
            final ScreenMetrics sizer = ScreenMetrics.getInstance(getActivity());

            // Multiplying before dividing keeps precision. A 1080-pixel width gives 9720 / 16 =
            // 607.5, which integer division truncates to a height of 607.
            final int width = sizer.getWidth();
            // height for a 16:9 picture of the screen's width
            final int height = width * 9 / 16;

            // getBestImage is given the screen-width 16:9 size, and Picasso then loads the
            // returned image's URL into the view asynchronously.
            final Image bestImage = carouselItem.getPicture().getBestImage(width, height);
            Picasso.get().load(bestImage.getSourceURL()).into(this.pictureView);
        }

        return specialEventView;
    }
}
