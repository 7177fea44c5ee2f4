/*
 * Shows one carousel entry: a picture sized to a 16:9 box, a headline, two subtitles and an
 * optional action button that opens the item's target link. newInstance packs the item into the
 * arguments bundle under "carousel_item", and onCreate reads it back from there. onViewCreated
 * then fills the views from it, so the fragment must be built through newInstance before its view
 * is created.
 */
package com.veltavo.android.timeline

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.veltavo.android.model.CarouselItem
import com.veltavo.gherbo.R
import com.veltavo.ingame.R as IngameR
import com.squareup.picasso.Picasso

class CarouselItemFragment : Fragment() {

    /**
     * Null until onCreate finds it in the arguments; onViewCreated and the click handler assert it
     * with !!.
     */
    private var carouselItem : CarouselItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            carouselItem = it.getParcelable("carousel_item")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_carousel_item, container, false) as ViewGroup
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pictureActivity = activity!!
        val display = pictureActivity.windowManager.defaultDisplay
        val coordinates = Point()
        display.getSize(coordinates)
        var width = if (coordinates.x > coordinates.y) { coordinates.y } else { coordinates.x } // always take smaller value to normalise in both orientations
        // Example: a 1080x1920 screen gives width 1080 and height 1080*9/16 = 607.5, truncated to
        // 607. This box is passed to getBestImage to choose which image to load.
        var height = (width*9.0/16.0).toInt() // 16/9 aspect ratio
        carouselItem!!.let {
            // With no picture, the image view keeps whatever the layout gives it.
            if (it.picture != null) {
                val bestImage = it.picture.getBestImage(width,height)
                Picasso.get().load(bestImage.sourceURL).into(view.findViewById(IngameR.id.carousel_picture) as ImageView)
            }

            val headline = view.findViewById(IngameR.id.carouselHeadline) as TextView
            headline.text = it.headline

            val subtitleOne = view.findViewById(IngameR.id.carouselSubtitleOne) as TextView
            subtitleOne.text = it.subtitleOne

            val subtitleTwo = view.findViewById(IngameR.id.carouselSubtitleTwo) as TextView
            subtitleTwo.text = it.subtitleTwo

            val actionButton = view.findViewById(IngameR.id.carouselActionButton) as TextView
            actionButton.text = it.targetText

            // The button is only made visible here. For a null or empty target it keeps the
            // visibility set in the layout, though its text is still assigned above.
            if (it.target != null && it.target != "") {
                actionButton.visibility = View.VISIBLE
                actionButton.setOnClickListener {
                    try {
                        // The target is read again from the field at click time.
                        val uri = Uri.parse(carouselItem!!.target)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(activity, resources.getString(R.string.activity_not_found), Toast.LENGTH_SHORT).show()
                    }
                }
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {

        private val TAG = CarouselItemFragment::class.java.simpleName

        /**
         * The key must match the one read in onCreate.
         */
        fun newInstance(item:CarouselItem): CarouselItemFragment {
            val instance = CarouselItemFragment()
            val args = Bundle()
            args.putParcelable("carousel_item", item)
            instance.arguments = args
            return instance
        }
    }
}
