/*
 * Holds the avatar, emoji-capable text and time views of an incoming message row, found once per
 * inflated view so the section's bind only fills in their content.
 */
package com.belberia.adamdateseve.commons.chat_message

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belberia.adamdateseve.R
import com.vanniktech.emoji.EmojiTextView

import de.hdodenhof.circleimageview.CircleImageView

class IncomingListItem (itemView: View): RecyclerView.ViewHolder(itemView) {
    val userAvatarImage = itemView.findViewById<CircleImageView>(R.id.messageUserAvatar)
    var messageText = itemView.findViewById<EmojiTextView>(R.id.messageText)
    var messageTime = itemView.findViewById<TextView>(R.id.messageTime)

}
