// Stands in for the synthetic views that the Kotlin Android Extensions plugin made from layout fragment_buy_sell:
// on a Fragment each is looked up in its view, null while it has none (platform type, as the plugin's).
package kotlinx.android.synthetic.main.fragment_buy_sell

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.veltavo.android.ui.DetectKeyboardRelativeLayout
import com.veltavo.gherbo.R

/**
 * Class.cast lets null through but throws ClassCastException at once for a non-null view of
 * another class, so a mismatch fails in the getter.
 */
val Fragment.btnLoginSignup get() = View::class.java.cast(view?.findViewById(R.id.btnLoginSignup))
val Fragment.btnPostAd get() = View::class.java.cast(view?.findViewById(R.id.btnPostAd))
/**
 * btnRetry, recycler and searchView are also declared on Fragment in fragment_exhibitors; a file
 * importing both packages needs an alias.
 */
val Fragment.btnRetry get() = TextView::class.java.cast(view?.findViewById(R.id.btnRetry))
val Fragment.mainContainer get() = DetectKeyboardRelativeLayout::class.java.cast(view?.findViewById(R.id.mainContainer))
val Fragment.mainSubContainer get() = View::class.java.cast(view?.findViewById(R.id.mainSubContainer))
val Fragment.recycler get() = RecyclerView::class.java.cast(view?.findViewById(R.id.recycler))
/**
 * The appcompat SearchView is required; a framework android.widget.SearchView under this id fails
 * the cast.
 */
val Fragment.searchView get() = SearchView::class.java.cast(view?.findViewById(R.id.searchView))
/**
 * The SwipeRefreshLayout id here is swipeContainer, where fragment_exhibitors uses swipeRefresh.
 */
val Fragment.swipeContainer get() = SwipeRefreshLayout::class.java.cast(view?.findViewById(R.id.swipeContainer))
val Fragment.tabLayout get() = TabLayout::class.java.cast(view?.findViewById(R.id.tabLayout))
