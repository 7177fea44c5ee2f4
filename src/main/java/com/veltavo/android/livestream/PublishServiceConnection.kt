/*
 * Binds the activity to the publish service. On connect it stores the service and requests
 * provisions, and their handler starts publishing. On disconnect it clears the stored service.
 */
package com.veltavo.android.livestream

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

class PublishServiceConnection(val activity: ClientLiveStreamActivity): ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // The cast throws ClassCastException unless the service returns PublishServiceBinder.
        // liveStream must already be set, because !! throws on null.
        val binder = service as PublishLivestreamService.PublishServiceBinder
        val publishService = binder.service
        activity.publishService = publishService
        val streamId = activity.liveStream!!.id.toString()
        activity.provisionsTask = activity.PostLivestreamProvisionsTask(streamId, ProvisionsResponseHandler(this))
        activity.provisionsTask!!.execute()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        activity.publishService = null
    }
}
