package com.belberia.adamdateseve.model

/**
 * One count for each notification type string; both fields can be reassigned.
 */
data class NotificationCount(
    var type: String,
    var count: Int
)
