/*
 * Room table holding one count row for each notification type, keyed by type.
 */
package com.belberia.adamdateseve.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notification_count")
data class NotificationCount(
    @PrimaryKey var type: String,
    var count: Int
)
