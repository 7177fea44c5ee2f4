/*
 * Shows the signed-in user's outgoing friend requests in a list and lets each one be withdrawn. On
 * create, a LoadRequestsTask fetches the user's "friends" in the background and keeps only users
 * whose relationship is "pending_friend_sent" in sentRequests, which the adapter reads by
 * position. A row's cancel button starts a CancelRequestTask: on success it starts a fresh load so
 * the list is rebuilt from the server, and on failure it shows the error in a dialog. Each task
 * clears its own field in onPostExecute, and onDestroy cancels whichever task is still held.
 */
package com.veltavo.android

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltavo.android.model.User
import com.veltavo.android.proxy.MySeatApiClient as MySeatApi
import com.veltavo.android.proxy.MySeatApiException
import com.veltavo.android.user.UserProfileActivity
import com.veltavo.android.util.ActionBarStyler
import com.veltavo.android.util.prefs.LogoImageLoader
import com.veltavo.gherbo.R
import kotlinx.android.synthetic.main.activity_sent_requests.*
import kotlinx.android.synthetic.main.row_connections_friend.view.*

class SentRequestsActivity : AppCompatActivity() {

    // Non-null only while a load is running, so onDestroy can cancel it.
    private var loadTask: LoadRequestsTask? = null
    // Holds only the latest cancel task, because a second tap before the first finishes replaces
    // this reference.
    private var cancelTask: CancelRequestTask? = null
    // Rebuilt only in LoadRequestsTask.onPostExecute on the main thread, and read by the adapter
    // for its count and rows.
    private val sentRequests = arrayListOf<User>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sent_requests)

        // Lock to portrait if not a tablet
        if (!resources.getBoolean(R.bool.isTablet))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        ActionBarStyler.styleTitle(this)

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = SentRequestsAdapter()

        // The load needs the signed-in user's id, which is taken from the API client.
        val api = MySeatApi.getInstance(this)
        val myId = api.userId
        loadTask = LoadRequestsTask(myId)
        loadTask?.execute()
    }

    override fun onDestroy() {
        super.onDestroy()
        loadTask?.cancel(true)
        cancelTask?.cancel(true)
    }

    /** Handle the Up button in the action bar. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(user: User) {
            // Uses the best image for a 100x100 size when the user has a picture, and the default
            // avatar otherwise.
            val logoLoader = if (user.picture != null)
                LogoImageLoader.withUrl(this@SentRequestsActivity, user.picture.getBestImage(100, 100).sourceURL)
            else
                LogoImageLoader.withResource(this@SentRequestsActivity, R.drawable.default_avatar)
            logoLoader.loadInto(itemView.avatar)

            itemView.name.text = user.name

            // Both branches set visibility because row views are recycled, so a hidden headline
            // from an earlier user must be shown again.
            if (user.headline != null && user.headline != "") {
                itemView.headline.visibility = View.VISIBLE
                itemView.headline.text = user.headline
            } else
                itemView.headline.visibility = View.GONE

            itemView.btnCancel.visibility = View.VISIBLE
            itemView.btnCancel.setOnClickListener {
                // Each tap builds a task bound to this row's user.
                cancelTask = CancelRequestTask(user)
                cancelTask?.execute()
            }

            itemView.setOnClickListener {
                val intent = Intent(this@SentRequestsActivity, UserProfileActivity::class.java)
                // The cast picks the Parcelable overload of putExtra.
                intent.putExtra("user", user as Parcelable)
                startActivity(intent)
            }
        }
    }

    private inner class SentRequestsAdapter : RecyclerView.Adapter<UserViewHolder>() {

        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            holder.bind(sentRequests[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            val sendersView = layoutInflater.inflate(R.layout.row_connections_friend, parent, false)
            return UserViewHolder(sendersView)
        }

        override fun getItemCount(): Int {
            return sentRequests.size
        }
    }

    private inner class LoadRequestsTask(private val userId: Long) : AsyncTask<Void, Void, List<User>?>() {

        private var error: MySeatApiException? = null

        override fun doInBackground(vararg params: Void?): List<User>? {
            try {
                // The client is obtained together with this task.
                val api = MySeatApi.getInstanceWithTask(this@SentRequestsActivity, this)
                return api.getUsers(userId, "friends", true)
            } catch (e: MySeatApiException) {
                e.printStackTrace()
                // Stored for onPostExecute, and the method then returns null, so a null result
                // means a failure was caught.
                error = e
            }
            return null
        }

        override fun onPostExecute(result: List<User>?) {
            loadTask = null

            // An error takes priority, and the dialog cannot be dismissed except through its OK
            // button.
            if (error != null) {
                val builder = AlertDialog.Builder(this@SentRequestsActivity)
                builder.setMessage(error?.message)
                        .setCancelable(false)
                        .setPositiveButton("OK", LoadErrorDismissListener)
                val alert = builder.create()
                alert.show()
            } else if (result != null) {
                // The list is cleared before refilling, so a reload after a cancel replaces the
                // rows instead of appending. For example, 5 friends of which 2 are
                // "pending_friend_sent" give 2 rows.
                sentRequests.clear()
                for (user in result) {
                    if (user.relationship == "pending_friend_sent")
                        sentRequests.add(user)
                }

                // The empty-state view is shown only when no pending sent requests remain.
                if (sentRequests.isEmpty())
                    noRequests.visibility = View.VISIBLE
                else
                    noRequests.visibility = View.GONE

                // The adapter is always set in onCreate before any task runs, so the non-null
                // assertion holds.
                recycler.adapter!!.notifyDataSetChanged()
            }
        }

    }

    private inner class CancelRequestTask(private val user: User) : AsyncTask<Void, Void, MySeatApiException?>() {

        override fun doInBackground(vararg voids: Void?): MySeatApiException? {
            try {
                val api = MySeatApi.getInstanceWithTask(this@SentRequestsActivity, this)
                api.removeFriend(user)
            } catch (e: MySeatApiException) {
                // The exception is returned as the task result instead of being kept in a field.
                return e
            }
            return null
        }

        override fun onPostExecute(result: MySeatApiException?) {
            cancelTask = null

            // On failure, the list is left as it was and the message is shown in a dialog that can
            // be dismissed.
            if (result != null) {
                val builder = AlertDialog.Builder(this@SentRequestsActivity)
                builder.setMessage(result.message)
                    .setCancelable(true)
                    .setPositiveButton("OK", CancelErrorDismissListener)
                val alert = builder.create()
                alert.show()
            } else {
                // On success, the whole list is reloaded from the server instead of removing the
                // row locally.
                val api = MySeatApi.getInstance(this@SentRequestsActivity)
                val myId = api.userId
                loadTask = LoadRequestsTask(myId)
                loadTask?.execute()
            }
        }
    }

    // Closes the load-error dialog, which is the only way out because that dialog is not
    // cancelable.
    private object LoadErrorDismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, id: Int) {
            di!!.cancel()
        }
    }

    // Closes the cancel-error dialog when OK is pressed.
    private object CancelErrorDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, id: Int) {
            dialog.cancel()
        }
    }

}
