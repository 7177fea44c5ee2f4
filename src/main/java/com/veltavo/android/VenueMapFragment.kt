/*
 * Shows one venue: a header picture sized to 9/16 of the screen width, a directions link that
 * opens navigation, and a map centred on the venue with a single marker. Callers set picture,
 * latitude and longitude before the view is created. onViewCreated reads them to load the image
 * and wire up the link, then requests the map, and onMapReady uses the coordinates.
 */
package com.veltavo.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.veltavo.android.location.LocationHelper
import com.veltavo.android.model.Picture
import com.veltavo.android.util.ScreenMetrics
import com.veltavo.gherbo.R
import com.veltavo.ingame.R as IngameR
import com.squareup.picasso.Picasso
import java.util.HashMap

class VenueMapFragment : Fragment(), OnMapReadyCallback {
    /**
     * Optional; when it is null, the image view shows the placeholder.
     */
    var picture: Picture? = null
    /**
     * Must be set before the map is ready, because onMapReady reads both coordinates with !!.
     */
    var latitude: Double? = null
    var longitude: Double? = null
    private var mapFragment: SupportMapFragment? = null
    private var views: HashMap<Int, View?>? = null
    /**
     * Centres the camera on the venue at zoom 14 and places one marker there. The my-location
     * layer is enabled only when requestPermission returns true.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL)
        if (LocationHelper.getInstance(activity).requestPermission()) {
            googleMap.setMyLocationEnabled(true)
        }
        googleMap.uiSettings.setMyLocationButtonEnabled(true)
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude!!, longitude!!), 14f))
        googleMap.addMarker(MarkerOptions().position(LatLng(latitude!!, longitude!!))
            .icon(BitmapDescriptorFactory.fromResource(IngameR.drawable.pin_grey_cup)))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_scme_venue, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val image = findCachedView(IngameR.id.image) as ImageView
        val params = image.layoutParams
        // Uses integer 9/16 of the screen width; for example, 720 px wide gives 405 px.
        params.height = ScreenMetrics.getInstance(activity).width * 9 / 16
        val directions = findCachedView(IngameR.id.directions) as TextView
        // Builds a navigation URI from the two coordinates and restricts the intent to the Google
        // Maps app package.
        directions.setOnClickListener {
            val navIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=$latitude,$longitude")
            )
            navIntent.setPackage("com.google.android.apps.maps")
            startActivity(navIntent)
        }
        // Requests the picture's best image for the full screen width and the same 9/16 height, so
        // the fetched image matches the view's size.
        if (picture != null) {
            Picasso.get()
                .load(
                    picture!!.getBestImage(
                        ScreenMetrics.getInstance(activity).width,
                        ScreenMetrics.getInstance(activity).width * 9 / 16
                    )
                        .sourceURL
                ).placeholder(R.drawable.placeholder).into(findCachedView(IngameR.id.image) as ImageView)
        } else {
            Picasso.get().load(R.drawable.placeholder)
                .into(findCachedView(IngameR.id.image) as ImageView)
        }
        // The first child fragment is taken to be the map fragment, and it is looked up only once
        // per fragment instance.
        if (mapFragment == null) {
            mapFragment =
                childFragmentManager.fragments[0] as SupportMapFragment
        }
        mapFragment!!.getMapAsync((this))
    }

    fun clearViews() {
        views?.clear()
    }

    /**
     * Caches each id on its first successful lookup. When there is no view or the id is not found,
     * it returns null without caching.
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
}
