// Stands in for the synthetic views that the Kotlin Android Extensions plugin made from layout row_buy_sell.
package kotlinx.android.synthetic.main.row_buy_sell.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.veltavo.gherbo.R

/**
 * Each searches the receiver view and its descendants, so read them on the row's root; every read
 * repeats the search.
 */
val View.ago get() = findViewById<TextView>(R.id.ago)
val View.bottomPadding get() = findViewById<View>(R.id.bottomPadding)
val View.btnHelp get() = findViewById<View>(R.id.btnHelp)
val View.btnWatch get() = findViewById<ImageView>(R.id.btnWatch)
val View.dealer get() = findViewById<TextView>(R.id.dealer)
val View.lblLookingFor get() = findViewById<View>(R.id.lblLookingFor)
val View.picture get() = findViewById<ImageView>(R.id.picture)
val View.premiumTagContainer get() = findViewById<View>(R.id.premiumTagContainer)
val View.price get() = findViewById<TextView>(R.id.price)
val View.timerExclusive get() = findViewById<TextView>(R.id.timerExclusive)
/**
 * Members beat extensions: on a receiver whose static type has its own title property, such as
 * Toolbar, title means that member.
 */
val View.title get() = findViewById<TextView>(R.id.title)
