// Stands in for the synthetic views that the Kotlin Android Extensions plugin made from layout row_connections_friend.
package kotlinx.android.synthetic.main.row_connections_friend.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.veltavo.gherbo.R

/**
 * Lookups run in the receiver view; headline is also declared on View in row_exhibitor, so
 * importing both packages needs an alias.
 */
val View.avatar get() = findViewById<ImageView>(R.id.avatar)
val View.btnCancel get() = findViewById<View>(R.id.btnCancel)
val View.headline get() = findViewById<TextView>(R.id.headline)
val View.name get() = findViewById<TextView>(R.id.name)
