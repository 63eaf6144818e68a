/*
 * Holds the load button and progress bar of the top row of the chat list; TopLoadingSection
 * switches which of the two is visible.
 */
package com.belberia.adamdateseve.commons.chat_message

import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.belberia.adamdateseve.R

class TopLoadingButtonItemView(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val buttonLoad = itemView.findViewById<Button>(R.id.button_load_old_messages)
    val progressBar = itemView.findViewById<ProgressBar>(R.id.progress_load_old_messages)
}
