package com.belberia.adamdateseve.model

import java.util.Date

/**
 * subscription_ends defaults to null when no end date is supplied.
 */
data class SubscriptionStatus(
    var subscription_name: String,
    var subscription_ends: Date? = null
)
