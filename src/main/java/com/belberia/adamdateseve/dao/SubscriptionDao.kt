/*
 * Room data access for subscription_status, read as a single stored status that callers save,
 * fetch or wipe.
 */
package com.belberia.adamdateseve.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.belberia.adamdateseve.model.SubscriptionStatus

@Dao
interface SubscriptionDao {

    /**
     * REPLACE deletes any row with a clashing key before inserting, so saving again overwrites.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(subscription: SubscriptionStatus)

    /**
     * LIMIT 1 returns only the first row; null when the table is empty.
     */
    @Query("SELECT * FROM subscription_status LIMIT 1")
    fun getSubscription(): SubscriptionStatus?

    @Query("DELETE FROM subscription_status")
    fun deleteAll()
}
