/*
 * Room converters that store a UserPhoto list as one Gson JSON array string and parse that string
 * back into a list.
 */
package com.belberia.adamdateseve.model.utils

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.belberia.adamdateseve.model.UserPhoto

class UserPhotoTypeConverter {
    @TypeConverter
    fun listToJson(value: List<UserPhoto>?): String = Gson().toJson(value)
    @TypeConverter
    fun jsonToList(value: String): List<UserPhoto> = Gson().fromJson(value, Array<UserPhoto>::class.java).toList()
}
