/*
 * Holds the photo and name views for one row of the profile-views list. It looks them up once,
 * when the holder is built, so binding can use them directly. Footer holders leave both fields
 * null, so callers must use safe calls.
 */
package com.belberia.adamdateseve.likes.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder
import com.belberia.adamdateseve.R
import de.hdodenhof.circleimageview.CircleImageView

class UserViewCommonBinder(itemView: View?, isItem: Boolean) : UltimateRecyclerviewViewHolder<Any>(itemView) {

    var imageUserSender: ImageView? = null
    var textSenderUser: TextView? = null

    init {
        // Footer holders carry no item views to bind
        if (isItem) {
            imageUserSender = view.findViewById<CircleImageView>(R.id.imageUserSender)
            textSenderUser = view.findViewById(R.id.textSenderUser)
        }

    }

    companion object {
        /**
         * ViewsAdapter reads this as its row layout. Being a var, it can be swapped before holders
         * are created.
         */
        var layout: Int = R.layout.list_item_user_view
    }

}
