/*
 * Callbacks a timeline host receives; AddCommentTask calls onCommentAppended after adding a
 * comment.
 */
package com.veltavo.android.timeline

import com.veltavo.android.model.ApiModel

interface TimelineListener {
    fun onLoadingStarted()
    fun onPostUpdated(baseModel: ApiModel)
    fun onCommentAppended(baseModel: ApiModel?)
    fun onDataRefreshed()
}
