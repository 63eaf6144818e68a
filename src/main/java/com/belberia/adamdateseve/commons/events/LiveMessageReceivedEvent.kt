/*
 * Holds receiver, chat channel and two unread counts as mutable properties.
 */
package com.belberia.adamdateseve.commons.events

class LiveMessageReceivedEvent(var receiver_id : Int, var chat_channel_id : Int, var unread_messages_count : Int, var current_chat_unread_messages_count : Int)
