/*
 * Shows the promo popup passed in the "promo_popup" extra as a window with its title, subtitle,
 * optional picture and one inflated button per target, sorted by position. Without the extra, the
 * window closes at once. Tapping a target opens its link and closes the window; the close button
 * only closes it.
 */
package com.veltavo.android.promo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.PromoPopup;
import com.veltavo.android.model.PromoPopupTarget;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog-style window over the home screen with the current promo popup ("promo_popup"): its
 * picture, title and subtitle and one button per target, in target position order. A button opens
 * its target link; closing just dismisses the window.
 */
public class PromoPopupWindow extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promo_popup_window);

        PromoPopup popup = getIntent().getParcelableExtra("promo_popup");
        // With nothing to show, the window finishes before the screen is logged and before any
        // view is filled.
        if (popup == null) {
            finish();
            return;
        }
        Analytics.tracker.trackScreen("Promo Popup");

        ((TextView) findViewById(R.id.title)).setText(popup.getTitle());
        ((TextView) findViewById(R.id.subtitle)).setText(popup.getSubtitle());

        ImageView imageView = findViewById(R.id.image);
        if (popup.getPicture() != null) {
            int width = ScreenMetrics.getInstance(this).getWidth();
            Picasso.get().load(popup.getPicture().getBestImage(width, width).getSourceURL()).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // Sorting a copy leaves the popup's own target list in its order. Integer.compare cannot
        // overflow the way subtraction can. The sort is stable, so positions 2, 1, 2 give the 1
        // first and then the two 2s in their given order.
        List<PromoPopupTarget> targets = new ArrayList<>(popup.getTargets());
        targets.sort((a, b) -> Integer.compare(a.getPosition(), b.getPosition()));
        ViewGroup targetsContainer = findViewById(R.id.targets_container);
        for (PromoPopupTarget target : targets) {
            // The container is passed for layout params with attachToRoot false, so the button is
            // attached only once, by the addView below.
            Button button = (Button) getLayoutInflater().inflate(R.layout.row_promo_popup_target, targetsContainer, false);
            button.setText(target.getTitle());
            button.setOnClickListener(v -> openTarget(target));
            targetsContainer.addView(button);
        }

        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
    }

    private void openTarget(PromoPopupTarget target) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target.getTarget())));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
        // The window closes whether or not an app could open the link.
        finish();
    }
}
