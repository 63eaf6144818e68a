/*
 * Fills the profile-views list with one row per UserView, showing the sender's name and a photo
 * loaded with Ion. A tap on a row becomes a MessageUser handed to clickListener. Binding follows
 * the same path as LikesAdapter: the base adapter inflates UserViewCommonBinder.layout, builds
 * holders through the factory methods, then calls withBindHolder.
 */
package com.belberia.adamdateseve.likes.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.marshalchen.ultimaterecyclerview.quickAdapter.easyRegularAdapter
import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.model.MessageUser
import com.belberia.adamdateseve.model.UserView
import com.belberia.adamdateseve.search.adapter.UserClickListener

class ViewsAdapter(val context: Context?) : easyRegularAdapter<UserView, UserViewCommonBinder>(emptyArray()) {

    /**
     * The owner sets this listener; while it is null, taps on rows do nothing.
     */
    var clickListener: UserClickListener? = null

    override fun withBindHolder(holder: UserViewCommonBinder?, data: UserView?, position: Int) {
        holder?.textSenderUser?.text = data?.sender?.name


        // The tag names the user the row shows now: a late photo of an earlier one is dropped.
        holder?.imageUserSender?.tag = data
        Ion.with(context)
                .load(data?.sender?.photo)
                .withBitmap()
                .asBitmap()
                .setCallback(object : FutureCallback<Bitmap> {
                    override fun onCompleted(e: Exception?, result: Bitmap?) {
                        if (holder?.imageUserSender?.tag !== data) return
                        if (result == null)
                            holder?.imageUserSender?.setImageResource(R.drawable.no_photo)
                        else
                            holder?.imageUserSender?.setImageBitmap(result)
                    }

                })

        // Each bind replaces the previous listener, so a recycled row always opens the user it
        // currently shows, using the data captured at that bind.
        holder?.itemView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val user = MessageUser()
                // The safe calls leave user.id null when sender or id is null. Only id and name
                // are filled in before the user is handed on.
                user.id = data?.sender?.id?.toInt()
                user.name = data?.sender?.name

                clickListener?.onUserClicked(user)
            }

        })
    }

    override fun newViewHolder(view: View?): UserViewCommonBinder {
        return UserViewCommonBinder(view, true)
    }

    override fun getNormalLayoutResId(): Int {
        return UserViewCommonBinder.layout
    }

    override fun newFooterHolder(footerView: View?): UserViewCommonBinder {
        return UserViewCommonBinder(footerView, false)
    }
}
