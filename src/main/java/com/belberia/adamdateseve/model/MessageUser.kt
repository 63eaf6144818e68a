package com.belberia.adamdateseve.model

import java.io.Serializable

/**
 * The other person of a chat channel (user1 / user2 of messages), or a user built from a view's
 * sender. Every field has a default, so MessageUser() creates an empty one to fill in.
 */
data class MessageUser(
    override var id: Int? = null,
    override var name: String? = null,
    override var photo: String? = null
) : BaseUser, Serializable
