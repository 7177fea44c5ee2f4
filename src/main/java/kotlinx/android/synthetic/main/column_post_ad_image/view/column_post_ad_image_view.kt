// Stands in for the synthetic views that the Kotlin Android Extensions plugin made from layout column_post_ad_image.
package kotlinx.android.synthetic.main.column_post_ad_image.view

import android.view.View
import android.widget.ImageView
import com.veltavo.gherbo.R

/**
 * These search the receiver and its descendants, so when called on one inflated column they find
 * that column's own views.
 */
val View.btnDelete get() = findViewById<View>(R.id.btnDelete)
val View.img get() = findViewById<ImageView>(R.id.img)
val View.loader get() = findViewById<View>(R.id.loader)
