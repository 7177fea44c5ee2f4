/*
 * Hosts an optional sliding menu fragment that setContentView finds in the inflated layout. The
 * other methods change its visibility and state through that stored reference. When
 * GameConfig.getVersionCode is anything other than 597, the menu view is hidden after the layout
 * is set, and back presses skip it. onActivityResult changes the menu state based on request codes
 * 0 and 1.
 */
package com.veltavo.android;

import android.content.Intent;
import android.view.View;

import com.veltavo.android.menu.SlidingMenuFragment;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.user.UserBaseActivity;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

public class SlidingMenuHostActivity extends UserBaseActivity {

    private SlidingMenuFragment slidingMenu;

    public SlidingMenuFragment getSlidingMenu() {
        return slidingMenu;
    }

    /**
     * Does nothing if there is no menu, its view is not created yet or it is already not VISIBLE.
     * Otherwise it collapses the menu at once and then sets GONE so the view takes no layout
     * space.
     */
    public void hideSlidingMenu() {
        if (slidingMenu != null && slidingMenu.getView() != null && slidingMenu.getView().getVisibility() == View.VISIBLE) {
            slidingMenu.hideMenuInstantly();
            slidingMenu.getView().setVisibility(View.GONE);
        }
    }

    public void setSlidingMenu(SlidingMenuFragment slidingMenu) {
        this.slidingMenu = slidingMenu;
    }

    /**
     * Only restores a view that is GONE, so a view that is INVISIBLE is left as it is.
     */
    public void showSlidingMenu() {
        if (slidingMenu != null && slidingMenu.getView() != null && slidingMenu.getView().getVisibility() == View.GONE) {
            slidingMenu.getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request code 0 hides the menu only when its state is 1 and the API client reports a
     * logged-in user. Request code 1 opens the menu first if its state is 0, and then always shows
     * the "more" section.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (slidingMenu != null) {

            if (requestCode == 0) {

                if (slidingMenu.getMenuState() == 1
                        && MySeatApiClient.getInstance(this).isLoggedIn()) {
                    slidingMenu.hideMenuInstantly();
                }

            } else if (requestCode == 1) {

                if (slidingMenu.getMenuState() == 0) {
                    slidingMenu.showMenuInstantly();
                }
                slidingMenu.showMoreMenuInstantly();
            }
        }
    }

    /**
     * With version code 597, a back press first triggers the menu's own visible back button, then
     * hides the menu with animation if its state is 1. It falls through to the default behaviour
     * only when neither applies.
     */
    @Override
    public void onBackPressed() {
        if (slidingMenu != null
                && GameConfig.getVersionCode(this) == 597) {
            if (slidingMenu.getBackButton().getVisibility() == View.VISIBLE) {
                slidingMenu.btnBackClick();
                return;
            }
            if (slidingMenu.getMenuState() == 1) {
                slidingMenu.hideMenuAnimated();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        SlidingMenuFragment menuFragment = (SlidingMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_sliding_menu);
        if (menuFragment != null) {
            slidingMenu = menuFragment;
        }

        if (GameConfig.getVersionCode(this) != 597) {
            hideSlidingMenu();
        }
    }
}
