// Stands in for the synthetic views that the Kotlin Android Extensions plugin made from layout activity_sent_requests.
package kotlinx.android.synthetic.main.activity_sent_requests

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.veltavo.gherbo.R

/**
 * Each access repeats findViewById; recycler must be the androidx RecyclerView, and noRequests
 * allows only View calls.
 */
val Activity.noRequests get() = findViewById<View>(R.id.noRequests)
val Activity.recycler get() = findViewById<RecyclerView>(R.id.recycler)
