package com.belberia.adamdateseve.messages.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat

import cn.nekocode.badge.BadgeDrawable

import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.marshalchen.ultimaterecyclerview.quickAdapter.easyRegularAdapter
import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.messages.EmojiHelper
import com.belberia.adamdateseve.model.ChatChannel
import com.belberia.adamdateseve.model.MessageUser

class MessagesAdapter(val context: Context) : easyRegularAdapter<ChatChannel, MessageItemCommonBinder>(arrayOf()) {
    override fun withBindHolder(holder: MessageItemCommonBinder?, data: ChatChannel, position: Int) {
        val remoteParticipant = if (data.user1?.id == this.currentUserId) data.user2 else data.user1

        holder?.userText?.text = remoteParticipant?.name
        // The tag names the chat the row shows now: a late photo of an earlier one is dropped.
        holder?.userImage?.tag = data
        Ion.with(context).load(remoteParticipant?.photo).withBitmap().asBitmap().setCallback(object:FutureCallback<Bitmap?> {
            override fun onCompleted(e: java.lang.Exception?, result: Bitmap?) {
                if (holder?.userImage?.tag !== data) return
                if (result == null) {
                    holder?.userImage?.setImageResource(R.drawable.no_photo)
                    return
                }

                holder?.userImage?.setImageBitmap(result)
            }
        })

        holder?.imageNotification?.visibility = if (data.unread_messages_count > 0) View.VISIBLE else View.INVISIBLE

        if (data.unread_messages_count > 0 && holder != null) {
            val badgePadding = dp2px(8)
            val drawable: Drawable? = BadgeDrawable.Builder()
                    .type(1)
                    .textSize(dp2px(15))
                    .padding(badgePadding, badgePadding, badgePadding, badgePadding, badgePadding)
                    .strokeWidth(dp2px(3).toInt())
                    .badgeColor(ContextCompat.getColor(holder.context, R.color.colorAccent))
                    .number(data.unread_messages_count)
                    .build()
            holder.imageNotification?.setImageDrawable(drawable)
        }

        val isLastMessageFromCurrentUser = data.last_message?.sender_Id == currentUserId
        holder?.lastMessage?.let {
            val text = if (isLastMessageFromCurrentUser) String.format(it.context.getString(R.string.messages_my_message_format), data.last_message?.message) else data.last_message?.message
            if (text != null) {
                it.text = EmojiHelper.decodeEmoji(text)
            }
        }

        holder?.view?.setOnClickListener{ remoteParticipant?.let { messageClickListener?.onMessageClicked(it) } }
    }

    var messageClickListener: MessagesClickListener? = null
    var currentUserId: Int? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun newViewHolder(view: View?): MessageItemCommonBinder {
        return MessageItemCommonBinder(view, true)
    }

    override fun getNormalLayoutResId(): Int {
        return MessageItemCommonBinder.layout
    }

    override fun newFooterHolder(view: View?): MessageItemCommonBinder {
        return MessageItemCommonBinder(view, false)
    }

    fun dp2px(dipValue: Int): Float {
        val r = context?.resources
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue.toFloat(), r?.displayMetrics)
    }

    interface MessagesClickListener {
        fun onMessageClicked(remoteParticipant: MessageUser)
    }

    fun getItemAtPosition(pos: Int) : ChatChannel {
        return getItem(pos)
    }

    fun updateNotificationCountForUser(chatChannelId: Int, notifCount: Int): Boolean {
        for (i in 0 until itemCount) {
            val chatChannel = getItemAtPosition(i)
            if (chatChannel.id == chatChannelId) {
                chatChannel.unread_messages_count = notifCount
                notifyDataSetChanged()
                return true
            }
        }
        return false
    }
}
