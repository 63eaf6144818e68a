/*
 * Chat channel between two users, with an unread count and an optional last message.
 */
package com.belberia.adamdateseve.model

data class ChatChannel (
    val id: Int,
    var unread_messages_count: Int,
    val user1: MessageUser?,
    val user2: MessageUser?,
    val last_message: LastMessage?
)
