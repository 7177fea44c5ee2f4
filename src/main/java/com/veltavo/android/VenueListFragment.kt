/*
 * Lists game events fetched from the API in a recycler and marks each one on a map placed above
 * the list. onViewCreated sizes the map, attaches an adapter that reads the shared events list and
 * starts an EventsLoadTask. On success the task replaces events, refreshes the adapter and only
 * then requests the map, so onMapReady draws markers from loaded data. A failed load shows a
 * dialog with the exception message instead. Tapping a row opens StadiumMerchantActivity with the
 * event passed as an extra.
 */
package com.veltavo.android

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.veltavo.android.location.LocationHelper
import com.veltavo.android.model.GameEvent
import com.veltavo.android.proxy.MySeatApiClient
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.stadium.StadiumMerchantActivity
import com.veltavo.android.util.ScreenMetrics
import com.veltavo.gherbo.R
import com.veltavo.ingame.R as IngameR
import com.squareup.picasso.Picasso
import java.util.ArrayList
import java.util.HashMap

class VenueListFragment : Fragment(), OnMapReadyCallback {
    /**
     * Taken from the child fragment manager the first time the view is created, and kept when the
     * view is recreated.
     */
    private var mapFragment: SupportMapFragment? = null
    private var task: EventsLoadTask? = null
    /**
     * Starts empty so the adapter reports zero rows before the load completes; on success the
     * whole list is replaced.
     */
    private var events: List<GameEvent>? = ArrayList<GameEvent>()
    private var views: HashMap<Int, View?>? = null
    /**
     * Adds one marker per event and centres the camera on the centre of their bounding box at a
     * fixed zoom of 12, without fitting the bounds. For example, events at latitudes 10 and 20 put
     * the centre at latitude 15.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL)
        // The my-location layer is enabled only when requestPermission returns true; the location
        // button setting is applied either way.
        if (LocationHelper.getInstance(activity).requestPermission()) {
            googleMap.setMyLocationEnabled(true)
        }
        googleMap.uiSettings.setMyLocationButtonEnabled(true)
        // With no events, the map keeps its default camera and gets no markers.
        if (!events!!.isEmpty()) {
            val boundsBuilder = LatLngBounds.Builder()
            for (ev in events!!) {
                val ll = LatLng(
                    ev.latitude,
                    ev.longitude
                )
                googleMap.addMarker(
                    MarkerOptions().position(ll)
                        .icon(BitmapDescriptorFactory.fromResource(IngameR.drawable.pin_grey_cup))
                )
                boundsBuilder.include(ll)
            }
            val bounds = boundsBuilder.build()
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.center, 12f))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_scme_venue_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first child fragment is taken to be the map fragment declared in the layout.
        if (mapFragment == null) {
            mapFragment =
                childFragmentManager.fragments[0] as SupportMapFragment
        }
        val f = mapFragment!!.view
        val params = f!!.layoutParams
        // Sets the height to 9/16 of the screen width using integer division; for example, 1080 px
        // wide gives 607 px.
        params.height = ScreenMetrics.getInstance(activity).width * 9 / 16
        val recycler = findCachedView(IngameR.id.recycler) as RecyclerView
        recycler.setLayoutManager(LinearLayoutManager(context))
        (findCachedView(IngameR.id.recycler) as RecyclerView).setAdapter(EventsAdapter())
        // Any earlier load is cancelled so that only one task writes to events.
        task?.cancel(true)
        task = EventsLoadTask()
        task!!.execute()
    }

    fun clearViews() {
        views?.clear()
    }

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
        // Cancelling here keeps onPostExecute from touching a destroyed hierarchy or requesting
        // the map; the view cache is then emptied.
        task?.cancel(true)
        task = null
        clearViews()
    }

    /**
     * Binds rows straight from the events field, so any replacement of events must be followed by
     * notifyDataSetChanged, as onPostExecute does.
     */
    private inner class EventsAdapter : RecyclerView.Adapter<EventViewHolder>() {
        override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
            holder.bind(events!![position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): EventViewHolder {
            val inflater = activity!!
                .layoutInflater
            val view =
                inflater.inflate(R.layout.row_scme_venue, parent, false)
            return EventViewHolder(view)
        }

        override fun getItemCount(): Int {
            return events!!.size
        }
    }

    /**
     * Loads the event list for a fixed id off the main thread. An API exception is stored in error
     * rather than thrown.
     */
    inner class EventsLoadTask : AsyncTask<Void?, Void?, List<GameEvent>?>() {
        private var error: MySeatApiException? = null
        protected override fun doInBackground(vararg v: Void?): List<GameEvent>? {
            return try {
                MySeatApiClient.getInstanceWithTask(context, this)
                    .getEventList(37898L)
            } catch (e: MySeatApiException) {
                error = e
                null
            }
        }

        protected override fun onPostExecute(gameEvents: List<GameEvent>?) {
            // Cleared first so the fragment no longer holds the finished task.
            task = null
            // On error, shows a non-cancelable dialog that only its OK button closes, and leaves
            // events and the map untouched.
            if (error != null) {
                val builder =
                    AlertDialog.Builder(context)
                builder.setMessage(error!!.message)
                    .setCancelable(false)
                    .setPositiveButton(
                        "OK",
                        DialogInterface.OnClickListener { dialog: DialogInterface, which: Int -> dialog.cancel() }
                    )
                builder.create().show()
            } else {
                // The success path requires a non-null list from the client, because of the !!
                // here.
                events = gameEvents!!
                (findCachedView(IngameR.id.recycler) as RecyclerView?)?.adapter
                    ?.notifyDataSetChanged()
                // The map is requested only now, so onMapReady sees the loaded events.
                mapFragment?.getMapAsync(this@VenueListFragment)
            }
        }
    }

    inner class EventViewHolder
    /**
     * Creates a new [RecyclerView.ViewHolder].
     *
     * @param itemView the view for this [RecyclerView.ViewHolder] to use
     */
    (itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Fills in the title and date, then loads the picture's best image for 150 by 150, or just
        // the placeholder when there is no picture. Loading the placeholder explicitly replaces
        // any image left over from a recycled row. The click listener starts
        // StadiumMerchantActivity with the event stored under "game_event".
        fun bind(event: GameEvent) {
            (itemView.findViewById<View>(IngameR.id.title) as TextView).text = event.title
            (itemView.findViewById<View>(IngameR.id.caption) as TextView).text = event.date
            val picture = event.picture
            if (picture != null) {
                Picasso.get()
                    .load(
                        picture.getBestImage(150, 150).sourceURL
                    ).placeholder(R.drawable.placeholder)
                    .into(itemView.findViewById<View>(IngameR.id.image) as ImageView)
            } else {
                Picasso.get().load(R.drawable.placeholder)
                    .into(itemView.findViewById<View>(IngameR.id.image) as ImageView)
            }
            itemView.setOnClickListener {
                val detailIntent = Intent(
                    context,
                    StadiumMerchantActivity::class.java
                )
                detailIntent.putExtra("game_event", event)
                startActivity(detailIntent)
            }
        }
    }
}
