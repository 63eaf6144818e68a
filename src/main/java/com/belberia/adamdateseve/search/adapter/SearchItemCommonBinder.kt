/*
 * Holds the views of one search result row and turns the row light grey while the list library
 * marks it selected.
 */
package com.belberia.adamdateseve.search.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder
import com.belberia.adamdateseve.R
import de.hdodenhof.circleimageview.CircleImageView

class SearchItemCommonBinder(itemView: View?, isItem: Boolean) : UltimateRecyclerviewViewHolder<Any>(itemView) {

    var userImage: ImageView? = null
    var userName: TextView? = null
    var age: TextView? = null

    /**
     * Views are looked up only for item rows. A footer holder keeps all three fields null, and the
     * adapter's safe calls rely on that.
     */
    init {
        if (isItem) {
            userImage = itemView?.findViewById<CircleImageView>(R.id.imageSearchUser)
            userName = itemView?.findViewById(R.id.textSearchUser)
            age = itemView?.findViewById(R.id.textSearchAge)
        }
    }

    override fun onItemSelected() {
        itemView.setBackgroundColor(Color.LTGRAY)
    }

    override fun onItemClear() {
        // Transparent undoes the highlight set in onItemSelected.
        itemView.setBackgroundColor(Color.TRANSPARENT)
    }

    companion object {
        /**
         * Layout that the adapter inflates for normal rows.
         */
        var layout: Int = R.layout.list_item_search
    }

}
