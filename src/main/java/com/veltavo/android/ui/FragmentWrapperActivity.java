/*
 * Activity that hosts one full-screen fragment, chosen by the "fragment_type" intent extra and
 * added to android.R.id.content, with the action bar hidden. When the activity is recreated, the
 * fragment already in that container is reused instead of building a new one. Activity results are
 * forwarded to that fragment and to a lazily created Twitter auth client. On every resume, a
 * fragment that implements Refreshable is told to refresh.
 */
package com.veltavo.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.veltavo.android.EsksConnectFragment;
import com.veltavo.android.GreyCupWebViewFragment;
import com.veltavo.android.MarketplaceFragment;
import com.veltavo.android.ShopFragment;
import com.veltavo.android.exclusive.MemberExclusiveFragment;
import com.veltavo.android.greyCup.FestivalMapFragment;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.music.MusicFragment;
import com.veltavo.android.shop.ProductListFragment;
import com.veltavo.android.shop.ShopCollectionFragment;
import com.veltavo.android.timeline.SocialFragment;
import com.veltavo.android.util.prefs.GameConfig;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

public class FragmentWrapperActivity extends AppCompatActivity {

    /**
     * The fragment in the content container, set in onCreate either from restored state or built
     * from the intent.
     */
    private Fragment currentFragment;
    /**
     * Created only on the first getAuthClient call; until then, onActivityResult skips it.
     */
    private TwitterAuthClient authClient;

    public TwitterAuthClient getAuthClient() {
        if (authClient == null) {
            authClient = new TwitterAuthClient();
        }
        return authClient;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded explicitly so the hosted fragment also sees results for requests that the
        // activity started.
        currentFragment.onActivityResult(requestCode, resultCode, data);
        if (authClient != null) {
            authClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        // After a configuration change or a process restore, the fragment manager has already
        // re-added the fragment, so looking it up here avoids a duplicate instance.
        Fragment restored = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (restored != null) {
            currentFragment = restored;
        }
        if (currentFragment == null) {
            // Each case decides whether the intent extras become fragment arguments; the
            // marketplace and esks_connect fragments get none.
            String type = getIntent().getStringExtra("fragment_type");
            switch (type) {
                case "music":
                    currentFragment = new MusicFragment();
                    currentFragment.setArguments(getIntent().getExtras());
                    break;
                case "members":
                    currentFragment = new MemberExclusiveFragment();
                    currentFragment.setArguments(getIntent().getExtras());
                    break;
                case "social":
                    currentFragment = new SocialFragment();
                    currentFragment.setArguments(getIntent().getExtras());
                    break;
                case "marketplace":
                    currentFragment = new MarketplaceFragment();
                    break;
                case "shop":
                    // The shop content depends on the app's version code. Two codes load a web
                    // view fragment with a fixed URL and a "Shop" tab name, two more pick the
                    // product list or shop fragment, and every other code falls back to the
                    // collection fragment.
                    if (GameConfig.getVersionCode(this) == 617l) {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", "https://store.football-club.example/collections/grey-cup-107");
                        bundle.putString("tab_name", "Shop");
                        currentFragment = new GreyCupWebViewFragment();
                        currentFragment.setArguments(bundle);
                    } else if (GameConfig.getVersionCode(this) == 605l) {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", "https://merch.band-store.example/");
                        bundle.putString("tab_name", "Shop");
                        currentFragment = new GreyCupWebViewFragment();
                        currentFragment.setArguments(bundle);
                    } else if (GameConfig.getVersionCode(this) == 624l) {
                        currentFragment = new ProductListFragment();
                    } else if (GameConfig.getVersionCode(this) == 626l) {
                        currentFragment = new ShopFragment();
                    } else {
                        currentFragment = new ShopCollectionFragment();
                    }
                    break;
                case "map":
                    currentFragment = new FestivalMapFragment();
                    currentFragment.setArguments(getIntent().getExtras());
                    break;
                case "esks_connect":
                    currentFragment = new EsksConnectFragment();
                    break;
                default:
                    break;
            }
        }
        // Only a newly built fragment is added, because a restored one is already attached.
        if (restored == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, currentFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Makes the toolbar's up arrow behave like the back button.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate and each return from
        // another activity.
        if (currentFragment instanceof Refreshable) {
            ((Refreshable) currentFragment).refresh();
        }
    }
}
