package com.veltavo.android.timeline

import com.veltavo.android.model.BaseModel

/**
 * Callback surface for timeline screens; AddCommentTask only ever calls onCommentAppended, and
 * only after a comment was stored.
 */
interface TimelineListener {
    fun onLoadingStarted()
    fun onPostUpdated(baseModel: BaseModel)
    fun onCommentAppended(baseModel: BaseModel?)
    fun onDataRefreshed()
}
