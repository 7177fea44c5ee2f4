/*
 * Shows one prize fetched from the API in the background, switching between a no-prizes label, a
 * scroll view with the prize's title, conditions and first picture, and a retry button.
 * onViewCreated hides the result views, tints and wires the retry button and starts a
 * PrizeLoadTask. The task's onPostExecute then reveals whichever view fits the outcome. Views are
 * looked up through findCachedView, whose map is emptied in onDestroyView so cached references
 * never outlive the view hierarchy. At most one task is tracked in task: starting a new one
 * cancels the previous one, and the task clears the field when it finishes.
 */
package com.veltavo.android

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.veltavo.android.analytics.Analytics
import com.veltavo.android.model.Prize
import com.veltavo.android.model.Refreshable
import com.veltavo.android.proxy.MySeatApiClient
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.util.DrawableTinter
import com.veltavo.android.util.prefs.GameConfig
import com.veltavo.gherbo.R
import com.veltavo.ingame.R as IngameR
import com.squareup.picasso.Picasso
import java.util.HashMap

class PrizesFragment : Fragment(), Refreshable {
    /**
     * The load in flight, or null once it has delivered its result; onDestroy cancels it.
     */
    private var task: PrizeLoadTask? = null
    /**
     * Maps view ids to views found in the current hierarchy; it is created lazily and emptied in
     * onDestroyView.
     */
    private var views: HashMap<Int, View?>? = null
    /**
     * Only logs an analytics event; it does not reload the prize.
     */
    override fun refresh() {
        Analytics.logEvent("Prizes")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_prizes, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A cancelled AsyncTask does not run onPostExecute, so a late result never touches this
        // fragment.
        task?.cancel(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both result views start hidden, and onPostExecute shows at most one of them.
        val conditions = findCachedView(IngameR.id.noPrizes) as TextView
        conditions.visibility = View.GONE
        val scrollView = findCachedView(IngameR.id.scrollView) as ScrollView
        scrollView.visibility = View.GONE
        // Takes the start-side compound drawable of the retry button, recolours it with the theme
        // primary colour and sets it back in the same position.
        val retryDrawable =
            (findCachedView(IngameR.id.btnRetry) as Button).compoundDrawables[0]
        val newDrawable =
            DrawableTinter.tint(retryDrawable, resources.getColor(R.color.theme_primary))
        (findCachedView(IngameR.id.btnRetry) as Button).setCompoundDrawablesWithIntrinsicBounds(
            newDrawable,
            null,
            null,
            null
        )
        (findCachedView(IngameR.id.btnRetry) as Button).setOnClickListener {
            (findCachedView(IngameR.id.btnRetry) as Button).visibility = View.GONE
            // The button hides itself first, so it comes back only if this new attempt also fails.
            // Any earlier task is cancelled so that only one result reaches the views.
            task?.cancel(true)
            task = PrizeLoadTask()
            task!!.execute()
        }
        task?.cancel(true)
        task = PrizeLoadTask()
        task!!.execute()
    }

    fun clearViews() {
        views?.clear()
    }

    /**
     * Searches the fragment's view only on the first request for an id and serves later requests
     * from views. When there is no view or the id is not found, it returns null without caching,
     * so a later call searches again.
     */
    fun findCachedView(id: Int): View? {
        if (views == null) {
            views = HashMap()
        }
        var cachedView = views!![id]
        if (cachedView == null) {
            cachedView = view?.findViewById<View>(id) ?: return null
            views!![id] = cachedView
        }
        return cachedView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    /**
     * Fetches the prize for the app's version code off the main thread. An API failure is stored
     * in error rather than thrown, so onPostExecute can tell failure from an empty result.
     */
    private inner class PrizeLoadTask : AsyncTask<Void?, Void?, Prize?>() {
        private var error: MySeatApiException? = null
        protected override fun doInBackground(vararg v: Void?): Prize? {
            return try {
                MySeatApiClient.getInstanceWithTask(context, this)
                    .fetchPrize(GameConfig.getVersionCode(context))
            } catch (e: MySeatApiException) {
                error = e
                null
            }
        }

        protected override fun onPostExecute(prize: Prize?) {
            // Clearing task first lets a later retry start fresh; this only runs for a task that
            // was not cancelled.
            task = null
            // An error takes priority over any result. A null prize without an error changes no
            // view, so both result views stay hidden.
            if (error != null) {
                (findCachedView(IngameR.id.btnRetry) as Button?)?.visibility = View.VISIBLE
            } else if (prize != null) {
                if (!prize.isEmpty()) {
                    val scrollView = findCachedView(IngameR.id.scrollView)
                    scrollView?.visibility = View.VISIBLE
                    val conditions = findCachedView(IngameR.id.conditions) as TextView?
                    conditions?.text = prize.conditions
                    val title = findCachedView(IngameR.id.title) as TextView?
                    title?.text = prize.title
                    // Only the first picture is loaded, with the placeholder shown until Picasso
                    // finishes. An empty list leaves the image view as inflated.
                    if (!prize.pictures.isEmpty()) {
                        val imageView = findCachedView(IngameR.id.image) as ImageView?
                        if (imageView != null) {
                            Picasso.get()
                                .load(prize.pictures[0])
                                .placeholder(IngameR.drawable.placeholder_scme)
                                .into(imageView)
                        }
                    }
                } else {
                    // An empty prize shows the no-prizes label while the scroll view stays hidden.
                    val conditions = findCachedView(IngameR.id.noPrizes) as TextView?
                    conditions?.visibility = View.VISIBLE
                }
            }
        }
    }
}
