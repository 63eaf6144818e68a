/*
 * Shows one incoming chat message as a single-row section. The adapter inflates the incoming
 * layout, wraps it in an IncomingListItem through getItemViewHolder, and binds it with the
 * message's time, decoded text and sender avatar. The avatar loads asynchronously through Ion, so
 * the time and text appear first and the image is set later, when the callback runs.
 */
package com.belberia.adamdateseve.commons.chat_message

import android.graphics.Bitmap
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.messages.EmojiHelper
import com.belberia.adamdateseve.model.Message

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.text.SimpleDateFormat

class IncommingChatMessageSection(val message: Message) : StatelessSection(SectionParameters.builder()
        .itemResourceId(R.layout.item_custom_incoming_text_message)
        .build()) {
    var itemDateFormat: SimpleDateFormat = SimpleDateFormat("HH:mm")

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // This cast holds because getItemViewHolder creates an IncomingListItem for this section's
        // row.
        val itemHolder = holder as IncomingListItem
        val context = itemHolder.messageTime.context
        // Only the hour and minute are shown here; the date comes from a separate header section.
        val date = itemDateFormat.format(message.getCreated_at())
        itemHolder.messageTime.text = date
        itemHolder.messageText.text = EmojiHelper.decodeEmoji(message.getMessage())
        Ion.with(context).load(message.getSender_photo()).withBitmap().asBitmap().setCallback(object : FutureCallback<Bitmap> {
            override fun onCompleted(e: Exception?, result: Bitmap?) {
                // If the load gives no bitmap, with or without an exception in e, the bundled
                // no_photo image is shown.
                if (result == null) {
                    itemHolder.userAvatarImage?.setImageResource(R.drawable.no_photo)
                } else {
                    itemHolder.userAvatarImage?.setImageBitmap(result)
                }
            }
        })
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return IncomingListItem(view)
    }


    override fun getContentItemsTotal(): Int {
        return 1
    }
}
