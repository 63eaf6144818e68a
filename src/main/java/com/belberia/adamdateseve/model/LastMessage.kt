/*
 * Most recent message of a chat channel, with its sender, time and viewed value.
 */
package com.belberia.adamdateseve.model

import java.util.Date

class LastMessage(
    var id: Int,
    var sender_Id: Int,
    val created_at: Date,
    var message: String,
    var viewed: Int,
    var chat_channel_id: Int
)
