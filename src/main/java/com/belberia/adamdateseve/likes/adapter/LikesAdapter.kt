/*
 * Fills a list of likes with one row per Like, showing the sender's name and a photo loaded with
 * Ion. The base adapter inflates LikeItemCommonBinder.layout and builds item or footer holders
 * through the factory methods here. It then calls withBindHolder for each visible position. The
 * adapter starts with an empty array.
 */
package com.belberia.adamdateseve.likes.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.marshalchen.ultimaterecyclerview.quickAdapter.easyRegularAdapter
import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.model.Like

class LikesAdapter(val context: Context?) : easyRegularAdapter<Like, LikeItemCommonBinder>(emptyArray()) {


    override fun withBindHolder(holder: LikeItemCommonBinder?, data: Like?, position: Int) {
        holder?.textSenderUser?.text = data?.sender?.name


        // The photo loads asynchronously, and the result is set in the callback rather than during
        // binding. The tag names the user the row shows now: a late photo of an earlier one is
        // dropped.
        holder?.imageUserSender?.tag = data
        // The nullable context and photo URL go to Ion unchanged. A failed load reaches the
        // callback with a null result, and the row then shows the no_photo placeholder.
        Ion.with(context)
                .load(data?.sender?.photo)
                .withBitmap()
                .asBitmap()
                .setCallback(object : FutureCallback<Bitmap> {
                    override fun onCompleted(e: Exception?, result: Bitmap?) {
                        // The check compares references with !==, so a rebind with a different
                        // Like object counts as a different row, even if the two are equal in
                        // value.
                        if (holder?.imageUserSender?.tag !== data) return
                        if (result == null)
                            holder?.imageUserSender?.setImageResource(R.drawable.no_photo)
                        else
                            holder?.imageUserSender?.setImageBitmap(result)
                    }

                })
    }

    override fun newViewHolder(view: View?): LikeItemCommonBinder {
        return LikeItemCommonBinder(view, true)
    }

    override fun getNormalLayoutResId(): Int {
        return LikeItemCommonBinder.layout
    }

    /**
     * A footer holder is built with isItem false, so its photo and name fields stay null.
     */
    override fun newFooterHolder(footerView: View?): LikeItemCommonBinder {
        return LikeItemCommonBinder(footerView, false)
    }
}
