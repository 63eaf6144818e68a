/*
 * Puts a single row for loading older messages at the top of the chat list and passes button taps
 * to the listener the caller supplies. Each bind resets the row so the button shows and the
 * progress bar is hidden. A tap calls the listener first and then replaces the button with the
 * progress bar.
 */
package com.belberia.adamdateseve.commons.chat_message

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.belberia.adamdateseve.R

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class TopLoadingSection(var clickListener: View.OnClickListener) : StatelessSection(SectionParameters.builder()
        .itemResourceId(R.layout.item_custom_header_loading)
        .build()) {
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val itemHolder = holder as TopLoadingButtonItemView
        itemHolder.buttonLoad.visibility = View.VISIBLE
        itemHolder.progressBar.visibility = View.INVISIBLE
        // The progress bar stays visible until the row is bound again, since binding is the only
        // place the button is shown again.
        itemHolder.buttonLoad.setOnClickListener {
            clickListener.onClick(it)
            itemHolder.buttonLoad.visibility = View.INVISIBLE
            itemHolder.progressBar.visibility = View.VISIBLE
        }
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return TopLoadingButtonItemView(view)
    }


    override fun getContentItemsTotal(): Int {
        return 1
    }

}
