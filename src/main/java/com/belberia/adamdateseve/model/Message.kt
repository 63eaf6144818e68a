/*
 * Chat message model that Gson fills from JSON and the ChatKit library displays. The plain getters
 * expose the raw fields, while the IMessage overrides map them to an id, a date, the text and a
 * sender user. compareTo sorts messages by their numeric id.
 */
package com.belberia.adamdateseve.model

import com.google.gson.annotations.SerializedName
import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.IUser
import com.stfalcon.chatkit.commons.models.MessageContentType
import java.util.Date

class Message(
    @SerializedName("id")
    private val messageId: String,
    private val message: String,
    private val created_at: Date,
    private val sender_id: Int,
    private val receiver_id: Int,
    private val sender_photo: String,
    private val viewed: String
) : IMessage, MessageContentType.Image, MessageContentType, Comparable<Message> {

    fun getMessageId(): String {
        return messageId
    }

    fun getMessage(): String {
        return message
    }

    fun getCreated_at(): Date {
        return created_at
    }

    fun getSender_id(): Int {
        return sender_id
    }

    fun getReceiver_id(): Int {
        return receiver_id
    }

    fun getSender_photo(): String {
        return sender_photo
    }

    fun getViewed(): String {
        return viewed
    }

    /**
     * Parses both ids as integers and subtracts them, so ids "12" and "7" give 5 and 12 sorts
     * after 7. A non-numeric id throws NumberFormatException.
     */
    override fun compareTo(other: Message): Int {
        return Integer.parseInt(id) - Integer.parseInt(other.id)
    }

    override fun getId(): String {
        return messageId
    }

    override fun getCreatedAt(): Date {
        return created_at
    }

    /**
     * Builds a new User on each call from sender_id and sender_photo only; every other field is
     * blank, zero or null.
     */
    override fun getUser(): IUser {
        return User(sender_id.toString(),"","","",0.0f,0.0f,"","",sender_photo,null, null,null,null,null)
    }

    override fun getText(): String {
        return message
    }

    /**
     * Always null, so no image URL is given for any message.
     */
    override fun getImageUrl(): String? {
        return null
    }
}
