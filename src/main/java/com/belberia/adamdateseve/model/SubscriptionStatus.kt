/*
 * Room table of subscriptions keyed by name; subscription_ends stays null unless an end date is
 * given.
 */
package com.belberia.adamdateseve.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "subscription_status")
data class SubscriptionStatus(
    @PrimaryKey var subscription_name: String,
    var subscription_ends: Date? = null
)
