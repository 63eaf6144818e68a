package com.belberia.adamdateseve.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.belberia.adamdateseve.dao.NotificationCountDao
import com.belberia.adamdateseve.dao.SubscriptionDao
import com.belberia.adamdateseve.dao.UserDao
import com.belberia.adamdateseve.model.NotificationCount
import com.belberia.adamdateseve.model.SubscriptionStatus
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.model.utils.DateTypeConverter
import com.belberia.adamdateseve.model.utils.UserPhotoTypeConverter

@Database(
    entities = [
        SubscriptionStatus::class,
        NotificationCount::class,
        User::class
    ],
    version = 5, exportSchema = false
)
@TypeConverters(DateTypeConverter::class, UserPhotoTypeConverter::class)
abstract class BonanzaDatabase : RoomDatabase() {

    abstract fun subscriptionDao(): SubscriptionDao
    abstract fun notificationCountDao(): NotificationCountDao
    abstract fun userDao(): UserDao

    companion object {

        @Volatile
        private var instance: BonanzaDatabase? = null

        /**
         * Builds the shared instance on first call and returns that same instance afterwards.
         */
        fun getInstance(context: Context): BonanzaDatabase? {
            if (instance == null) {
                synchronized(BonanzaDatabase::class) {
                    // The application context keeps the long-lived instance from holding an
                    // Activity. With no migrations given, opening a database stored under another
                    // version drops and recreates every table, so stored rows are lost. A caller
                    // that waited for the lock takes the instance built meanwhile.
                    if (instance == null) instance =
                        Room.databaseBuilder(
                            context.applicationContext,
                            BonanzaDatabase::class.java, DB_NAME
                        )
                            .fallbackToDestructiveMigration()
                            .build()
                }
            }
            return instance
        }
        const val DB_NAME = "bonanza.db"
    }
}
