/*
 * Holds the title TextView of a date header row, found once when the holder is created so each
 * bind only sets its text.
 */
package com.belberia.adamdateseve.commons.chat_message

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belberia.adamdateseve.R

class HeaderChatMessageItemView(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val title = itemView.findViewById<TextView>(R.id.list_item_title)

}
