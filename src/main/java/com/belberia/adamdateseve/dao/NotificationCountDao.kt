/*
 * Room data access for notification_count rows, keyed by their type column: fetch one, read all,
 * insert, update, or empty the table.
 */
package com.belberia.adamdateseve.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.belberia.adamdateseve.model.NotificationCount

@Dao
interface NotificationCountDao {

    /**
     * Returns null when no row has the given type.
     */
    @Query("SELECT * FROM notification_count WHERE type = :type")
    fun findByType(type: String): NotificationCount?

    @Query("SELECT * FROM notification_count")
    fun all(): List<NotificationCount>

    /**
     * ABORT makes an insert that clashes with a stored row's key throw, so an existing type must
     * go through update instead.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(notification: NotificationCount)

    @Update
    fun update(notification: NotificationCount)

    @Query("DELETE FROM notification_count")
    fun delete()
}
