// Stands in for the synthetic views that the Kotlin Android Extensions plugin made from layout row_exhibitor.
package kotlinx.android.synthetic.main.row_exhibitor.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.veltavo.gherbo.R

/**
 * baseball, basketball, football, hockey, soccer, other and otherSports are plain View, so only
 * visibility and View calls apply.
 */
val View.baseball get() = findViewById<View>(R.id.baseball)
val View.basketball get() = findViewById<View>(R.id.basketball)
val View.booth get() = findViewById<TextView>(R.id.booth)
val View.football get() = findViewById<View>(R.id.football)
val View.headline get() = findViewById<TextView>(R.id.headline)
val View.hockey get() = findViewById<View>(R.id.hockey)
val View.iconFavourite get() = findViewById<ImageView>(R.id.iconFavourite)
/**
 * logo here is on View; activity_post_ad's logo is on Activity, so the receiver decides which one
 * applies.
 */
val View.logo get() = findViewById<ImageView>(R.id.logo)
val View.other get() = findViewById<View>(R.id.other)
val View.otherSports get() = findViewById<View>(R.id.otherSports)
/**
 * premiumTag (TextView) and premiumTagContainer (View) are separate ids; premiumTagContainer also
 * exists on View in row_buy_sell.
 */
val View.premiumTag get() = findViewById<TextView>(R.id.premiumTag)
val View.premiumTagContainer get() = findViewById<View>(R.id.premiumTagContainer)
val View.soccer get() = findViewById<View>(R.id.soccer)
