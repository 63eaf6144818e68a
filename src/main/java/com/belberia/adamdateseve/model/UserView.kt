/*
 * Links a sender id and a receiver id, optionally carrying the sender's full User.
 */
package com.belberia.adamdateseve.model

data class UserView(
        val id: Int,
        val sender_id: String,
        val receiver_id: String,
        val viewed: String,
        val sender: User?
)
