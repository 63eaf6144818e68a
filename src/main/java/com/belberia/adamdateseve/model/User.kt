/*
 * Describes a user both as a Room row in table "user", keyed by userId, and as a ChatKit IUser
 * whose getters read these same fields; Gson fills userId from the JSON key "id".
 */
package com.belberia.adamdateseve.model

import android.text.TextUtils
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import com.stfalcon.chatkit.commons.models.IUser
import java.io.Serializable

@Entity(tableName = "user")
data class User(
        @PrimaryKey @SerializedName("id") var userId: String,
        private val name: String,
        var email: String,
        var birthday: String,
        var latitude: Float,
        var longitude: Float,
        var address: String?,
        var token: String,
        var photo: String?,
        var gender: String?,
        var interested_in: String?,
        var registration_type: String?,
        var description: String?,
        var photos: List<UserPhoto>?
) : Serializable, IUser {
    /**
     * TextUtils.isEmpty is true for null as well as "", so the !! runs only on a non-empty photo,
     * and a missing photo yields "" instead of throwing.
     */
    override fun getAvatar(): String = if (!TextUtils.isEmpty(photo)) photo!! else ""

    override fun getId(): String = userId

    override fun getName(): String = name

}
