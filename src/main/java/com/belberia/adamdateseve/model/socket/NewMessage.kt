/*
 * Plain mutable holder of a receiver, a chat channel and two unread-message counts.
 */
package com.belberia.adamdateseve.model.socket

class NewMessage(
    var receiver_id: Int,
    var chat_channel_id: Int,
    var unread_messages_count: Int,
    var current_chat_unread_messages_count: Int
)
