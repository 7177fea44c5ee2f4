/*
 * Shows a user's friends list in three groups (sent requests, received requests and friends) and
 * lets the viewer approve, deny or remove entries. onCreate works out the user id, sizes the list
 * items from the screen, builds a UserListAdapter wired to three button listeners, and then calls
 * getFriends. Each action method shows a cancellable progress dialog and runs its API call on the
 * IO dispatcher. It then posts back to the main dispatcher, which either shows an error dialog or
 * updates the adapter. The adapter, the item size and the progressDialog field are shared across
 * these steps, so the adapter must exist before any listener or callback runs.
 */
package com.veltavo.android.friend

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.veltavo.android.analytics.Analytics
import com.veltavo.android.util.ActionBarStyler
import com.veltavo.android.util.ScreenMetrics
import com.veltavo.android.model.User
import com.veltavo.android.music.SpotifyPlayerFragment
import com.veltavo.android.proxy.FlurrySession
import com.veltavo.android.proxy.MySeatApiClient as MySeatApi
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.ui.UserListItem
import com.veltavo.android.user.UserProfileActivity
import com.veltavo.android.userlist.UserListAdapter
import com.veltavo.gherbo.R
import com.veltavo.ingame.R.id
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FriendsActivity : AppCompatActivity() {

    /**
     * The user whose list is loaded. A value of 0 means none came in the intent, and onCreate then
     * substitutes the id held by the API client.
     */
    private var userId: Long = 0

    /**
     * Set once in onCreate. Listeners and callbacks dereference it with !!, so they rely on
     * onCreate having already run.
     */
    private var adapter: UserListAdapter? = null
    /**
     * Item edge length in pixels. updateItemSize fills it in before the adapter is built.
     */
    private var itemWidth: Int = 0
    private var itemHeight: Int = 0

    /**
     * The error from the latest getFriends call. It is written on the IO dispatcher and read on
     * the main dispatcher.
     */
    private var apiException: MySeatApiException? = null

    /**
     * Holds the progress dialog shown most recently. Each action method overwrites it, and the
     * coroutine's finally block dismisses whatever dialog it refers to at that moment.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * The button's parent is the list row, so getPositionForView on the parent gives the adapter
     * position. Header rows are ignored.
     */
    private val removeClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            val position = this@FriendsActivity.findViewById<ListView>(id.list).getPositionForView(view.getParent() as View)

            val item = adapter!!.getItem(position) as UserListItem?
            if (!item!!.isHeader) {
                removeFriend(item)
            }
        }
    }

    /**
     * Finds the row the same way as the remove handler and skips header rows.
     */
    private val approveClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            val position = this@FriendsActivity.findViewById<ListView>(id.list).getPositionForView(view.getParent() as View)

            val item = adapter!!.getItem(position) as UserListItem?
            if (!item!!.isHeader) {
                approveFriend(item)
            }
        }
    }

    /**
     * Same row lookup as the other two handlers, for the deny button.
     */
    private val denyClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            val position = this@FriendsActivity.findViewById<ListView>(id.list).getPositionForView(view.getParent() as View)

            val item = adapter!!.getItem(position) as UserListItem?
            if (!item!!.isHeader) {
                denyFriend(item)
            }
        }
    }

    /**
     * Items are square, one sixth of the screen width in portrait or of the height in landscape.
     * For example, a portrait screen 1080 px wide gives 180 x 180.
     */
    private fun updateItemSize() {
        val screen = ScreenMetrics.getInstance(this)
        if (screen.isPortrait()) {
            itemWidth = screen.getWidth() / 6
            itemHeight = itemWidth
        } else {
            itemWidth = screen.getHeight() / 6
            itemHeight = itemWidth
        }
    }

    /**
     * Accepts a received request. On success the item is moved into the friends section with
     * relationship "friend", and the adapter is asked to drop a header left empty (true here,
     * false in removeFriend).
     */
    fun approveFriend(mUserListItem: UserListItem) {
        // Declared before launch so the cancel listener can capture it. It stays null until launch
        // returns, so a cancel before then does nothing.
        var job: Job? = null
        progressDialog = ProgressDialog.show(this, "", "Adding friend...")
        progressDialog!!.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(di: DialogInterface) {
                job?.cancel()
            }
        })
        progressDialog!!.setCancelable(true)

        // The API call runs on the IO dispatcher. Its exception is kept in a local variable
        // instead of being thrown, so the UI step can report it.
        job = lifecycleScope.launch(Dispatchers.IO) {
            var exception: MySeatApiException? = null
            try {
                MySeatApi.getInstance(this@FriendsActivity).addFriend2(mUserListItem)
            } catch (e: MySeatApiException) {
                exception = e
            } finally {
                // Placed in finally so the dialog closes on success and on failure alike.
                progressDialog!!.dismiss()
            }

            // The adapter and dialogs are touched only from the main dispatcher.
            lifecycleScope.launch(Dispatchers.Main) {
                if (exception != null) {
                    AlertDialog.Builder(this@FriendsActivity).setTitle("Error").setMessage(exception!!.message)
                            .setPositiveButton("OK", null).show()
                } else {
                    adapter!!.remove(mUserListItem)
                    mUserListItem.setRelationship("friend")
                    adapter!!.addFriend(mUserListItem)
                    adapter!!.removeEmptyHeader(true)
                }
            }
        }
    }

    /**
     * Rejects a received request. On success only the item is removed; unlike the other two
     * actions, no header cleanup is requested.
     */
    fun denyFriend(mUserListItem: UserListItem) {
        var job: Job? = null
        progressDialog = ProgressDialog.show(this, "", "Loading...")
        progressDialog!!.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(di: DialogInterface) {
                job?.cancel()
            }
        })
        progressDialog!!.setCancelable(true)

        job = lifecycleScope.launch(Dispatchers.IO) {
            var exception: MySeatApiException? = null
            try {
                // Denying a request uses the same API call as removing a friend
                MySeatApi.getInstance(this@FriendsActivity).removeFriend(mUserListItem)
            } catch (e: MySeatApiException) {
                exception = e
            } finally {
                progressDialog!!.dismiss()
            }

            lifecycleScope.launch(Dispatchers.Main) {
                if (exception != null) {
                    AlertDialog.Builder(this@FriendsActivity).setTitle("Error").setMessage(exception!!.message)
                            .setPositiveButton("OK", null).show()
                } else {
                    adapter!!.remove(mUserListItem)
                }
            }
        }
    }

    /**
     * Fetches the user's whole list with the "friends" filter and fills the adapter one section at
     * a time. No progress dialog is shown; the ProgressBar with id empty is hidden only when the
     * result is empty.
     */
    fun getFriends() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Cleared before each call so an earlier error is not reported again.
            apiException = null
            var result: List<User>? = null
            try {
                result = MySeatApi.getInstance(this@FriendsActivity).getUsers(userId, "friends", true)
            } catch (e: MySeatApiException) {
                apiException = e
            }

            lifecycleScope.launch(Dispatchers.Main) {
                if (apiException != null) {
                    AlertDialog.Builder(this@FriendsActivity).setTitle("Error").setMessage(apiException!!.message)
                            .setPositiveButton("OK", null).show()
                    return@launch
                }

                // The adapter is cleared only after the call succeeds, so an error leaves the old
                // rows on screen.
                adapter!!.clear()

                // A null result leaves the list empty and shows no message.
                if (result == null) {
                    return@launch
                }

                val pendingSent = ArrayList<User>()
                val pendingReceived = ArrayList<User>()
                val friends = ArrayList<User>()

                // For an empty result, shows the no-friends text, hides the progress bar and makes
                // that text the list's empty view.
                if (result!!.isEmpty()) {
                    findViewById<TextView>(id.no_results).setText(R.string.no_friends)
                    findViewById<ProgressBar>(id.empty).setVisibility(android.view.View.GONE)
                    findViewById<ListView>(id.list).setEmptyView(findViewById<TextView>(id.no_results))
                    return@launch
                }

                // Sorts users into buckets by relationship string. A null relationship, or any
                // value other than the three below, is dropped.
                for (user in result!!) {
                    val relationship = user.getRelationship()
                    if (relationship == null) {
                        continue
                    }

                    when (relationship) {
                        "friend" -> friends.add(user)
                        "pending_friend" -> pendingReceived.add(user)
                        "pending_friend_sent" -> pendingSent.add(user)
                    }

                }

                // Sections are added in a fixed order: sent requests, then received requests, then
                // friends. Within each section the order of the result is kept.
                for (user in pendingSent) {
                    adapter!!.addSentRequest(user)
                }

                for (user in pendingReceived) {
                    adapter!!.addPendingFriend(user)
                }

                for (user in friends) {
                    adapter!!.addFriend(user)
                }
            }
        }
    }

    /**
     * Removes an existing friend through the API. On success the item leaves the list and
     * removeEmptyHeader is called with false.
     */
    fun removeFriend(mUserListItem: UserListItem) {
        var job: Job? = null
        progressDialog = ProgressDialog.show(this, "", "Removing friend...")
        progressDialog!!.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(di: DialogInterface) {
                job?.cancel()
            }
        })
        progressDialog!!.setCancelable(true)

        job = lifecycleScope.launch(Dispatchers.IO) {
            var exception: MySeatApiException? = null
            try {
                MySeatApi.getInstance(this@FriendsActivity).removeFriend(mUserListItem)
            } catch (e: MySeatApiException) {
                exception = e
            } finally {
                progressDialog!!.dismiss()
            }

            lifecycleScope.launch(Dispatchers.Main) {
                if (exception != null) {
                    AlertDialog.Builder(this@FriendsActivity).setTitle("Error").setMessage(exception!!.message)
                            .setPositiveButton("OK", null).show()
                } else {
                    adapter!!.remove(mUserListItem)
                    adapter!!.removeEmptyHeader(false)
                }
            }
        }
    }

    /**
     * The setup order matters. The layout must be set before findViewById, the item size before
     * the adapter, and the adapter before getFriends, because the load callback writes into the
     * adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Phones are locked to portrait, so on a phone updateItemSize takes the width branch;
        // tablets follow the device orientation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }

        setContentView(R.layout.activity_friends)

        ActionBarStyler.styleTitle(this)

        Analytics.tracker.trackScreen("Friends")

        // Attaches the player fragment to this activity.
        SpotifyPlayerFragment.createWithActivity(this)

        val intent = getIntent()
        if (intent != null) {
            userId = intent.getLongExtra("user_id", 0L)
        }

        // If the extra is absent or explicitly 0, the user id from the API client is used instead.
        if (userId == 0L) {
            val client = MySeatApi.getInstance(this)
            userId = client.getUserId()
        }

        // Enables the up arrow. onOptionsItemSelected handles its tap as a back press.
        val actionBar = getActionBar()
        if (actionBar != null) {
            actionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        updateItemSize()

        adapter = UserListAdapter(this, getLayoutInflater(), itemWidth, itemHeight, removeClickListener,
                approveClickListener, denyClickListener)

        val listView = findViewById<ListView>(id.list)
        listView.setAdapter(adapter)
        val lv = findViewById<ListView>(id.list)
        // Tapping a row that is not a header opens that user's profile, passing the item itself as
        // the Parcelable "user" extra.
        lv.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val item = adapter!!.getItem(position) as UserListItem?

                if (!item!!.isHeader) {
                    val intent = Intent(this@FriendsActivity, UserProfileActivity::class.java)
                    intent.putExtra("user", item as Parcelable)
                    startActivity(intent)
                }
            }
        })

        getFriends()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()

        // The up arrow acts like the back button rather than starting a parent activity.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The analytics session runs from onStart to onStop, so it is open only while the activity is
     * visible.
     */
    override fun onStart() {
        super.onStart()

        FlurrySession.startSession(this)
    }

    override fun onStop() {
        super.onStop()

        FlurrySession.endSession(this)
    }
}
