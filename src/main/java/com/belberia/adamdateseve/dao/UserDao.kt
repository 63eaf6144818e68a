/*
 * Room data access for the user table, treated as holding one stored user that is read, inserted,
 * updated or cleared.
 */
package com.belberia.adamdateseve.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.belberia.adamdateseve.model.User

@Dao
interface UserDao {

    /**
     * Maps only the first row found; null when the table is empty.
     */
    @Query("SELECT * FROM user")
    fun get(): User?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(user: User)

    @Update
    fun update(user: User)

    @Query("DELETE FROM user")
    fun delete()
}
