/*
 * Shows the stadium seating image as a zoomable floor plan with a search box, booth pins and a
 * retry button. onViewCreated sets up the map's touch and search listeners and starts a
 * MapLoadTask. That task fetches the team off the main thread and keeps the stadium's seating
 * Image in a field. On the main thread it then either shows the retry button or hands the image
 * URL to Picasso. The Picasso target fills the Image with the bitmap and its size, gives it to the
 * map view, and rebuilds the pins from boothPositions and exhibitors.
 */
package com.veltavo.android

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment

import com.veltavo.android.analytics.Analytics
import com.veltavo.android.model.Exhibitor
import com.veltavo.android.model.ExhibitorZone
import com.veltavo.android.model.Image
import com.veltavo.android.model.Refreshable
import com.veltavo.android.model.UserCluster
import com.veltavo.android.proxy.MySeatApiClient
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.ui.FloorplanImageView
import com.veltavo.android.ui.PinImageView
import com.veltavo.android.util.DrawableTinter
import com.veltavo.android.util.prefs.GameConfig
import com.veltavo.ingame.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase

import java.util.Locale

class FloorplanFragment : Fragment(), Refreshable {
    /**
     * Seating image from the last successful load. It is written in doInBackground and read in the
     * Picasso callback.
     */
    private var image: Image? = null
    /**
     * Visible window heights last seen with the keyboard hidden and shown. Each side's zoom needs
     * the other side's height, so no zoom happens until both states have been seen once.
     */
    private var heightWhenHidden: Int? = null
    private var heightWhenShown: Int? = null
    /**
     * These two flags alternate, so the zoom for each direction is applied once per transition
     * even if the same state is reported repeatedly.
     */
    private var resizedForShow = false
    private var resizedForHide = false
    /**
     * Picasso holds Target objects only weakly, so this field keeps the callback alive until the
     * bitmap arrives. It is created once and reused on reloads.
     */
    private var picassoTarget: Target? = null
    /**
     * Task in flight, or null once it has finished or been cancelled. Before any new task is
     * started, the previous one is cancelled.
     */
    private var loadTask: MapLoadTask? = null
    /**
     * Pin zones rebuilt on each bitmap load. The list is cleared first so that reloads do not add
     * duplicates.
     */
    private var pins = ArrayList<UserCluster>()
    /**
     * Booth label mapped to an (x, y) pair, which becomes the ExhibitorZone position.
     */
    private var boothPositions: Map<String, Pair<Int, Int>>? = HashMap()
    private var exhibitors = ArrayList<Exhibitor>()

    override fun refresh() {
        // Each refresh records a screen view under the name "Floorplan".
        Analytics.tracker.trackScreen("Floorplan")
    }

    /**
     * Called with true when the keyboard appears and false when it hides. The current scale is
     * multiplied by the ratio of the two visible heights, with an extra 1.15 factor. For example,
     * hidden 1800, shown 1000 and scale 1.0 zoom to 1.0*1800*1.15/1000 = 2.07 when the keyboard
     * appears. Hiding it then zooms to 2.07*1000/(1800*1.15) = 1.0, restoring the original scale.
     */
    fun adjustMapForKeyboard(on: Boolean) {
        val rect = Rect()
        val map = view?.findViewById<FloorplanImageView>(R.id.map)
        // Fills rect with the part of the window not covered by the keyboard or system bars. Only
        // its height is used.
        map?.getWindowVisibleDisplayFrame(rect)

        // Rescale the map by the ratio of the visible frame heights before and after the change
        if (on) {
            heightWhenShown = rect.height()
            if (heightWhenHidden != null && !resizedForShow) {
                resizedForShow = true
                resizedForHide = false
                view?.findViewById<ImageViewTouchBase>(R.id.map)?.zoomTo(
                    (view?.findViewById<ImageViewTouchBase>(R.id.map)?.scale
                        ?.let { heightWhenHidden!! * it } ?: 1.0f) * 1.15f / rect.height(), 0L
                )
            }
        } else {
            heightWhenHidden = rect.height()
            if (heightWhenShown != null && !resizedForHide) {
                resizedForHide = true
                resizedForShow = false
                view?.findViewById<ImageViewTouchBase>(R.id.map)?.zoomTo(
                    (view?.findViewById<ImageViewTouchBase>(R.id.map)?.scale
                        ?.let { heightWhenShown!! * it } ?: 1.0f) / (rect.height() * 1.15f), 0L
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(com.veltavo.gherbo.R.layout.fragment_floorplan, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // While zoomed in past scale 1, the parent is told not to intercept touches, so drags pan
        // the map instead of scrolling the container. Returning false leaves the event to the
        // map's own gesture handling.
        requireView().findViewById<FloorplanImageView>(R.id.map)
            .setOnTouchListener { _, _ ->
                if (requireView().findViewById<ImageViewTouchBase>(R.id.map).scale > 1) {
                    requireView().findViewById<ImageView>(R.id.map)
                        .parent
                        .requestDisallowInterceptTouchEvent(true)
                } else {
                    requireView().findViewById<ImageView>(R.id.map)
                        .parent
                        .requestDisallowInterceptTouchEvent(false)
                }
                return@setOnTouchListener false
            }

        requireView().findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Gives the text to the map for it to use when drawing. A stale tap position is
                // cleared, and invalidate forces a redraw with the new query.
                requireView().findViewById<FloorplanImageView>(R.id.map).query = newText
                requireView().findViewById<FloorplanImageView>(R.id.map).lastTapUp = null
                requireView().findViewById<FloorplanImageView>(R.id.map).invalidate()
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                requireView().findViewById<FloorplanImageView>(R.id.map).query = query
                requireView().findViewById<FloorplanImageView>(R.id.map).lastTapUp = null
                requireView().findViewById<FloorplanImageView>(R.id.map).invalidate()
                return true
            }

        })

        requireView().findViewById<SearchView>(R.id.searchView).setOnSearchClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Clicking the search button puts the view straight back into its iconified state.
                requireView().findViewById<SearchView>(R.id.searchView).isIconified = true
            }

        })

        // Cancels any earlier load before the progress bar is shown and a fresh task is started,
        // so only one task updates the view.
        loadTask?.cancel(true)
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        loadTask = MapLoadTask()
        loadTask!!.execute()

        val retryButton = requireView().findViewById<Button>(R.id.btnRetry)
        var retryIcon = retryButton.compoundDrawables[0]
        // The retry button's left icon is tinted with the theme's primary colour and set back with
        // its intrinsic bounds.
        retryIcon = DrawableTinter.tint(retryIcon, resources.getColor(com.veltavo.gherbo.R.color.theme_primary))
        requireView().findViewById<Button>(R.id.btnRetry).setCompoundDrawablesWithIntrinsicBounds(
            retryIcon,
            null,
            null,
            null
        )
        requireView().findViewById<Button>(R.id.btnRetry).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A retry hides the button and repeats the same cancel, show-progress and execute
                // steps as the first load.
                requireView().findViewById<Button>(R.id.btnRetry).visibility = View.GONE
                loadTask?.cancel(true)
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                loadTask = MapLoadTask()
                loadTask!!.execute()
            }
        })
    }

    override fun onDestroyView() {
        // Nulling the task here means a view created again later starts a fresh load. Cancelling
        // again in onDestroy covers a task started after this point.
        loadTask?.cancel(true)
        loadTask = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        loadTask?.cancel(true)
    }

    private inner class MapLoadTask : AsyncTask<Void?, Void?, MySeatApiException?>() {

        /**
         * Failures are returned instead of thrown, so onPostExecute can choose between the retry
         * button and the image. The API client is given this task.
         */
        override fun doInBackground(vararg params: Void?): MySeatApiException? {
            return try {
                val mySeatApiClient = MySeatApiClient.getInstanceWithTask(context, this)
                val team = mySeatApiClient.getTeam(GameConfig.getVersionCode(context))
                val stadium = team.stadium
                image = stadium.seating
                null
            } catch (e: MySeatApiException) {
                e
            }
        }

        override fun onPostExecute(result: MySeatApiException?) {
            // Marks the load as finished. The progress bar is reached through view?, so a detached
            // view is skipped.
            loadTask = null
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

            if (result != null) {
                // Only a MySeatApiException reaches this branch. Other exceptions are not caught
                // in doInBackground.
                requireView().findViewById<Button>(R.id.btnRetry).visibility = View.VISIBLE
            } else {
                if (image != null) {
                    if (picassoTarget == null) {
                        picassoTarget = object : Target {
                            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                                // The Image keeps the decoded bitmap and its pixel size, and the
                                // same Image object is given to the map view.
                                image!!.bitmap = bitmap
                                image!!.width = bitmap!!.width
                                image!!.height = bitmap.height
                                view?.findViewById<PinImageView>(R.id.map)?.setOriginalImage(image)
                                view?.findViewById<ImageViewTouchBase>(R.id.map)?.setImageBitmap(bitmap)

                                if (boothPositions != null) {
                                    pins.clear()
                                    for (booth in boothPositions!!) {
                                        val exhibitorZone = ExhibitorZone(booth.value.first.toFloat(), booth.value.second.toFloat())
                                        for (exhibitor in exhibitors) {
                                            exhibitor.booth?.let { eb ->
                                                val exhibitorBooths = eb.lowercase(Locale.getDefault()).split(" - ")
                                                if (exhibitorBooths.contains(booth.key.lowercase(
                                                        Locale.getDefault()
                                                    ))) {
                                                    exhibitorZone.exhibitors.add(exhibitor)
                                                }
                                            }
                                        }
                                        // Every booth position gets a zone, including booths that
                                        // match no exhibitor.
                                        pins.add(exhibitorZone)
                                    }
                                    view?.findViewById<PinImageView>(R.id.map)?.setPins(pins)
                                }

                                view?.findViewById<ImageView>(R.id.map)?.invalidate()
                            }

                            // Load failures and placeholders are ignored, so a failed image
                            // download leaves the map empty and shows no retry button.
                            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}

                            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                        }
                    }

                    Picasso.get().load(image!!.sourceURL).into(picassoTarget!!)
                }
                // This overlay is made visible after every successful API load, whether or not an
                // image was returned.
                requireView().findViewById<LinearLayout>(R.id.mapDisabledOverlay).visibility = View.VISIBLE
            }
        }
    }
}
