// Stands in for the synthetic views that the Kotlin Android Extensions plugin made from layout fragment_exhibitors:
// on a Fragment each is looked up in its view, null while it has none (platform type, as the plugin's).
package kotlinx.android.synthetic.main.fragment_exhibitors

import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veltavo.gherbo.R

/**
 * btnRetry, recycler and searchView have fragment_buy_sell counterparts on Fragment, so importing
 * both packages into one file needs an alias.
 */
val Fragment.btnRetry get() = TextView::class.java.cast(view?.findViewById(R.id.btnRetry))
/**
 * A view that lacks the id also gives null; a non-null view of another class makes Class.cast
 * throw.
 */
val Fragment.recycler get() = RecyclerView::class.java.cast(view?.findViewById(R.id.recycler))
val Fragment.searchView get() = SearchView::class.java.cast(view?.findViewById(R.id.searchView))
/**
 * The id here is swipeRefresh, not fragment_buy_sell's swipeContainer.
 */
val Fragment.swipeRefresh get() = SwipeRefreshLayout::class.java.cast(view?.findViewById(R.id.swipeRefresh))
