/*
 * Displays a single date header as a one-row section, formatting the fixed timestamp it was built
 * with into the title of a HeaderChatMessageItemView. The adapter inflates the date header layout,
 * gets the holder from getItemViewHolder, then calls onBindItemViewHolder for the one row.
 */
package com.belberia.adamdateseve.commons.chat_message

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.belberia.adamdateseve.R

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.text.SimpleDateFormat

class HeaderChatMessageSection(val timeInMs: Long) : StatelessSection(SectionParameters.builder()
        .itemResourceId(R.layout.item_custom_date_header)
        .build()) {
    /**
     * The pattern uses the default locale and time zone, so month names and which day a timestamp
     * falls on follow the device settings.
     */
    var itemDateFormat: SimpleDateFormat = SimpleDateFormat("d MMM yyyy")

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val itemHolder = holder as HeaderChatMessageItemView
        val date = itemDateFormat.format(timeInMs)
        itemHolder.title.text = date
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderChatMessageItemView(view)
    }


    override fun getContentItemsTotal(): Int {
        return 1
    }
}
