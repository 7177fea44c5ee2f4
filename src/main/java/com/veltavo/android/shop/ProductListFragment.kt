/*
 * Shows a paged list of a team's shop products from the Shopify Storefront API and a cart button
 * with the cart's item count. Once the view exists, ProductLoadTask fetches the team in the
 * background, has CartManager build a client for its shop and requests the first 20 products.
 * Scrolling to the bottom requests the next 20 after nextCursor. Both paths go through
 * queryProducts, which filters the results into the products list that the adapter reads.
 * isLoading keeps scroll requests from overlapping and also tells queryProducts which kind of page
 * it is loading.
 */
package com.veltavo.android.shop

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltavo.android.analytics.Analytics
import com.veltavo.android.model.Refreshable
import com.veltavo.android.model.Team
import com.veltavo.android.music.SpotifyPlayerFragment
import com.veltavo.android.proxy.MySeatApiClient
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.util.DrawableTinter
import com.veltavo.android.util.prefs.GameConfig
import com.veltavo.gherbo.R
import com.shopify.buy3.GraphCall
import com.shopify.buy3.GraphClient
import com.shopify.buy3.GraphError
import com.shopify.buy3.GraphResponse
import com.shopify.buy3.Storefront

class ProductListFragment : Fragment(), Refreshable {

    /**
     * Running team and first-page task; onPostExecute clears it and onDestroy cancels it.
     */
    private var loadTask: ProductLoadTask? = null
    /**
     * Set by ProductLoadTask; until then the cart button opens nothing and the adapter's getters
     * fall back to their defaults.
     */
    private var team: Team? = null
    /**
     * True only while a scroll-triggered page is in flight, from the scroll listener until the
     * UI-thread update in onResponse or until onFailure.
     */
    private var isLoading = false

    /**
     * Assigned in onViewCreated; onResume reads it and depends on the view being created first.
     */
    private lateinit var cartCountView: TextView

    /**
     * Cursor of the last product kept after filtering; null until a page arrives, so an early
     * scroll request starts from the beginning.
     */
    private var nextCursor: String? = null
    /**
     * The adapter reads this list live through ProductSource, so it is changed only on the UI
     * thread and followed by notifyDataSetChanged.
     */
    private val products: MutableList<Storefront.ProductEdge> = mutableListOf()

    /**
     * Registered here and unregistered in onDestroy, so the receiver lives as long as the fragment
     * rather than its view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.veltavo.android.logout")
        intentFilter.addAction("com.veltavo.android.login_signup")
        activity?.registerReceiver(refreshReceiver, intentFilter)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_shopify_list, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        loadTask?.cancel(true)
        activity?.unregisterReceiver(refreshReceiver)
    }

    private val refreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Login or logout only redraws the rows, which may read member state; nothing is reloaded,
        // and without a view the call chain does nothing.
        override fun onReceive(context: Context, intent: Intent) {
            val recyclerView: RecyclerView? = view?.findViewById<RecyclerView>(R.id.recycler)
            recyclerView?.adapter?.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so the count reflects changes made in the cart
        // activity.
        val cart = CartManager.getCart()
        cartCountView.text = cart.totalQuantity.toString()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity()

        val typeface = Typeface.createFromAsset(activity.assets, "fonts/futurabt-bold-opentype.otf")
        requireView().findViewById<TextView>(R.id.activityTitle)
            .typeface = (typeface)

        SpotifyPlayerFragment.createWithFragment(this)

        val shoppingCartIcon = view.findViewById(R.id.shopping_cart_icon) as ImageView

        // A "dark" platform tints the cart icon with the dark colour; any other value uses the
        // default colour.
        val background: Drawable? = if(GameConfig.getPlatform(context) == "dark") {
            DrawableTinter.tint(shoppingCartIcon.drawable, ContextCompat.getColor(requireContext(), R.color.bg_cart_icon_dark))
        } else {
            DrawableTinter.tint(shoppingCartIcon.drawable, ContextCompat.getColor(requireContext(), R.color.bg_cart_icon))
        }

        shoppingCartIcon.setImageDrawable(background)

        cartCountView = view.findViewById<TextView>(R.id.shopping_cart_count)
        val cartBtn = view.findViewById<View>(R.id.btn_shopping_cart)
        cartBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val cart = CartManager.getCart()
                // An empty cart shows a toast instead of opening the cart screen.
                if (cart.totalQuantity == 0) {
                    Toast.makeText(activity, R.string.empty_shopping_cart, Toast.LENGTH_SHORT).show()
                } else {
                    // The shop URL is the shop name plus the myshopify domain, so a shop named
                    // "abc" becomes "abc.myshopify.com".
                    team?.let {
                        startActivity(Intent(activity, ShopifyShoppingCartActivity::class.java).apply {
                            putExtra("shopify_shop_url", "${it.shopifyShopName}.myshopify.com")
                            putExtra("shopify_access_token", it.shopifyStorefrontAccessToken)
                            putExtra("is_members_only", it.isShopExclusive)
                        })
                    }
                }
            }
        })

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler)

        recyclerView.layoutManager = LinearLayoutManager(context)

        val sourceActivity = (requireActivity() as AppCompatActivity)

        // The adapter receives a live view of products and team rather than copies, so later loads
        // appear after a notify.
        val adapter = ProductListAdapter(sourceActivity, layoutInflater, object: ProductListAdapter.ProductSource {
            override fun getProductEdges(): List<Storefront.ProductEdge> {
                return products
            }

            override fun isMembersOnly(): Boolean {
                return team?.isShopExclusive ?: false
            }

            override fun getAccessToken(): String {
                return team?.shopifyStorefrontAccessToken ?: ""
            }

            override fun getShopUrl(): String {
                return "${team?.shopifyShopName}.myshopify.com"
            }
        })
        recyclerView.adapter = adapter
        // Started after the adapter is attached, so the first page has a list to fill.
        loadTask = ProductLoadTask()
        loadTask!!.execute()

        // Load the next page once the list can no longer scroll down
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(1) is false at the bottom. dy != 0 skips callbacks with no
                // movement, and the client check waits for ProductLoadTask to create one.
                if (!requireView().findViewById<RecyclerView>(R.id.recycler).canScrollVertically(1) && dy != 0 && !isLoading && CartManager.getClient() != null) {
                    isLoading = true
                    // The next 20 products after the last kept cursor.
                    val query = CartManager.buildCollectionProductsQuery(null, nextCursor, 20)
                    val client = CartManager.getClient()
                    queryProducts(client, query)

                }
            }
        })
    }

    /**
     * Enqueues one products query and merges the filtered result into products. Whether that
     * result replaces or extends the list depends on isLoading at call time.
     */
    private fun queryProducts(client: GraphClient, query: Storefront.QueryRootQuery) {
        // A scroll sets isLoading before asking for a further page; the initial load does not.
        val firstPage = !isLoading
        // enqueue returns at once; results arrive in the callback, so callers never wait for
        // products.
        client.queryGraph(query).enqueue(object : GraphCall.Callback<Storefront.QueryRoot?> {
            // The loading flag is reset, so a failed further page can be requested again by
            // scrolling; a failed first page is shown as the team's load error is.
            override fun onFailure(error: GraphError) {
                isLoading = false
                if (firstPage) activity?.runOnUiThread {
                    AlertDialog.Builder(context).setMessage(error.message).setCancelable(false)
                            .setPositiveButton("OK", CancelClickListener).create().show()
                }
            }

            override fun onResponse(response: GraphResponse<Storefront.QueryRoot?>) {

                // The first page replaces the list; a scroll-triggered page is appended to the
                // pages before it.

                val connection: Storefront.ProductConnection? = response.data()?.getShop()?.getProducts()
                // Keep products with a variant for sale that are not hidden or auction items
                connection?.edges?.filter { e:Storefront.ProductEdge ->
                    e.node.variants.edges.any { it.node.availableForSale } &&
                            (!e.node.tags.contains("hidden") &&
                                    !e.node.tags.contains("OPTIONS_HIDDEN_PRODUCT") &&
                                    !e.node.tags.contains("auction"))
                }?.let {
                    // The callback may run off the main thread, so the list is updated and the
                    // adapter notified on the UI thread. isLoading is cleared there too, which
                    // keeps a new page request from starting before the list has been redrawn.
                    activity?.runOnUiThread {
                        // Without this clear, a first page arriving after scroll pages would
                        // duplicate items.
                        if (firstPage) products.clear()
                        products.addAll(it)

                        if(products.isNotEmpty()) {
                            // Taken from the filtered list, so products dropped after it are
                            // fetched again with the next page and dropped again.
                            nextCursor = products[products.size-1].cursor
                        }
                        // The view may already be destroyed when a late response lands, so the
                        // lookup is optional.
                        view?.findViewById<RecyclerView>(R.id.recycler)?.adapter?.notifyDataSetChanged()
                        isLoading = false
                    }
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun refresh() {
        // Refreshing only records the screen view; the product list is left as it is.
        Analytics.trackScreen("Shop")
    }

    /**
     * Loads the team off the main thread, then starts the first page. doInBackground returns as
     * soon as the query is enqueued, so onPostExecute runs before any products arrive.
     */
    inner class ProductLoadTask : AsyncTask<Void, Void, Void?>() {
        private var loadError: MySeatApiException? = null

        override fun doInBackground(vararg voids: Void): Void? {
            try {
                // The task is passed along with the context when the API client is obtained.
                team = MySeatApiClient.getInstanceWithTask(context, this)
                        .getTeam(GameConfig.getVersionCode(context))
            } catch (e: MySeatApiException) {
                // On failure no shop client is created here and no query is sent, so onPostExecute
                // only shows the message.
                loadError = e
                return null
            }
            val client =
                CartManager.createClient(
                    "${team!!.shopifyShopName}.myshopify.com",
                    team!!.shopifyStorefrontAccessToken
                )

            // First page: no cursor and 20 items. isLoading is still false here, so queryProducts
            // treats it as the first page.
            val query = CartManager.buildCollectionProductsQuery(null, null, 20)

            queryProducts(client, query)

        return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            // Cleared first so onDestroy does not cancel a finished task.
            loadTask = null
            if (loadError != null) {
                val builder = AlertDialog.Builder(context)
                builder.setMessage((loadError as MySeatApiException).message).setCancelable(false)
                        .setPositiveButton("OK", CancelClickListener)
                val alert = builder.create()
                alert.show()
            }
        }

    }

    /**
     * One shared listener for both error dialogs; OK just cancels the dialog and leaves the screen
     * as it is.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    companion object
}
