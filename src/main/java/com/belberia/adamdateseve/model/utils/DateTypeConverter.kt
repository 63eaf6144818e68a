/*
 * Room converter pair that stores a Date as epoch milliseconds and turns it back, passing null
 * through both ways.
 */
package com.belberia.adamdateseve.model.utils

import androidx.room.TypeConverter
import java.util.Date

class DateTypeConverter {
    @TypeConverter
    fun toDate(value: Long?): Date? {
        return if (value == null) null else Date(value)
    }

    @TypeConverter
    fun toLong(value: Date?): Long? {
        return value?.time
    }
}
