package com.belberia.adamdateseve.messages.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder
import com.belberia.adamdateseve.R

import de.hdodenhof.circleimageview.CircleImageView

class MessageItemCommonBinder(itemView: View?, isItem: Boolean) : UltimateRecyclerviewViewHolder<Any>(itemView) {

    var userImage: ImageView? = null
    var userText: TextView? = null
    var lastMessage: TextView? = null
    var imageNotification: ImageView? = null

    companion object {
        var layout = R.layout.list_item_messages
    }

    init {
        // Footer holders have no item views to bind
        if(isItem) {
            userImage = view.findViewById<CircleImageView>(R.id.imageMessageUser)
            userText = view.findViewById<TextView>(R.id.textMessageUser)
            lastMessage = view.findViewById<TextView>(R.id.textLastMessage)
            imageNotification = view.findViewById<ImageView>(R.id.imageNotification)
        }
    }

    override fun onItemSelected() {
        itemView.setBackgroundColor(Color.LTGRAY)
    }

    override fun onItemClear() {
        itemView.setBackgroundColor(Color.TRANSPARENT)
    }
}
