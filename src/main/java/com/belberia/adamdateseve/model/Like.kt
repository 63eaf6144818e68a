/*
 * Like from a sender to a receiver, optionally carrying the sender's user record.
 */
package com.belberia.adamdateseve.model

data class Like (
    val id: Int,
    val sender_id: String,
    val receiver_id: String,
    val viewed: String,
    val sender: User?
)
