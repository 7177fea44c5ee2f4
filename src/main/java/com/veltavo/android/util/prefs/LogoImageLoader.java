/*
 * Loads a logo into an ImageView with Glide, from either a URL or a drawable resource chosen by
 * the withUrl or withResource factory. For a URL, the file name at its end is looked up in a fixed
 * table; on a match the bundled drawable is loaded instead of the URL. Each instance holds one
 * source and its Context. loadInto builds a request only when that Context is not a destroyed
 * Activity, and scales the image with centerInside.
 */
package com.veltavo.android.util.prefs;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.BaseRequestOptions;
import com.veltavo.gherbo.R;

import java.util.HashMap;
import java.util.Map;

public class LogoImageLoader {
    private Context context;
    /**
     * Set only by withResource. loadInto checks logoUrl first, so only one source is ever used.
     */
    private Integer resourceId = null;
    private String logoUrl = null;

    /**
     * Keyed by the exact name URLUtil.guessFileName returns, so case and extension must match. It
     * is filled once in the static block and only read afterward.
     */
    private static Map<String, Integer> LOGO_RESOURCES = new HashMap<>();

    static {
        LOGO_RESOURCES.put("wq03k4a6syr1af8q9rtz.png", R.drawable.logo_tor);
        LOGO_RESOURCES.put("tja5wqz79l6wrbpysi5l.png", R.drawable.logo_edm);
        LOGO_RESOURCES.put("tavhpef1qe1yefklerb4.jpg", R.drawable.logo_ham);
        LOGO_RESOURCES.put("lejw1xvn1vrof60y4lts.png", R.drawable.logo_mtl);
        LOGO_RESOURCES.put("2g25zg9srntved4k53tn.png", R.drawable.logo_ott);
        LOGO_RESOURCES.put("h1ywdxo676vexqqnrbfv.jpg", R.drawable.logo_ssk);
        LOGO_RESOURCES.put("ejq8cdpgadpx5rbydbdt.jpg", R.drawable.logo_wpg);
        LOGO_RESOURCES.put("08mrr6jwppy3ey5ejtwp.png", R.drawable.logo_cgy);
        LOGO_RESOURCES.put("68pdgwwtj1z0dyh1kpjh.png", R.drawable.logo_bc);
        LOGO_RESOURCES.put("tbd.png", R.drawable.logo_tbd);
    }

    private LogoImageLoader(Context context, String url) {
        this.context = context;
        this.logoUrl = url;
    }

    private LogoImageLoader(Context context, int resourceId) {
        this.context = context;
        this.resourceId = resourceId;
    }

    public static LogoImageLoader withUrl(Context context, String url) {
        return new LogoImageLoader(context, url);
    }

    public static LogoImageLoader withResource(Context context, int resourceId) {
        return new LogoImageLoader(context, resourceId);
    }

    public void loadInto(ImageView view) {
        BaseRequestOptions<?> request = null;
        if (this.logoUrl != null) {
            // Known logo files are served from bundled drawables instead of the network
            String filename = URLUtil.guessFileName(this.logoUrl, null, null);
            // For example, a URL whose last path segment is tbd.png maps to R.drawable.logo_tbd.
            // Any other name falls through to loading the URL itself.
            if (LOGO_RESOURCES.containsKey(filename)) {
                int logoResourceId = LOGO_RESOURCES.get(filename);
                // Glide refuses to start a load for a destroyed Activity, so the request stays
                // null and the view keeps what it already showed. The two branches below apply the
                // same check.
                if ((this.context instanceof Activity) && ((Activity) this.context).isDestroyed()) {
                    request = null;
                } else {
                    request = Glide.with(this.context).load(logoResourceId);
                }
            } else {
                if ((this.context instanceof Activity) && ((Activity) this.context).isDestroyed()) {
                    request = null;
                } else {
                    request = Glide.with(this.context).load(this.logoUrl);
                }
            }
        } else if (this.resourceId != null) {
            if ((this.context instanceof Activity) && ((Activity) this.context).isDestroyed()) {
                request = null;
            } else {
                request = Glide.with(this.context).load(this.resourceId);
            }
        }

        // The request is null when neither source is set or the Activity is destroyed; in that
        // case nothing is loaded.
        if (request != null) {
            ((RequestBuilder<Drawable>) request.centerInside()).into(view);
        }
    }

    /**
     * width and height do not reach the request, so the result matches loadInto.
     */
    public void loadIntoSized(ImageView view, int width, int height) {
        this.loadInto(view);
    }
}
