/*
 * Keeps the search filters in Remember under fixed keys, and every getter reads the stored value
 * again on each access instead of caching it. initByUser seeds the filters from a user's profile,
 * and the setters later overwrite single entries.
 */
package com.belberia.adamdateseve.search.utils

import com.belberia.adamdateseve.model.User
import com.tumblr.remember.Remember

@Suppress("unused", "MemberVisibilityCanBePrivate")
object SearchOptionsHolder {

    val SELECTED_LATITUDE = "latitude"
    val SELECTED_LONGITUDE = "longitude"
    val SELECTED_ADDRESS = "address"
    val SELECTED_INTERESTED_IN = "interested_in"
    val SELECTED_RADIUS = "radius"
    val SELECTED_PASSION_FOR = "passion_for"

    val latitude: Float get() = Remember.getFloat(SELECTED_LATITUDE, 0f)
    val longitude: Float get() = Remember.getFloat(SELECTED_LONGITUDE, 0f)
    val address: String get() = Remember.getString(SELECTED_ADDRESS, "")
    /**
     * Radius falls back to 100 when nothing has been stored yet.
     */
    val radius: Int get() = Remember.getInt(SELECTED_RADIUS, 100)
    val interestedIn: String get() = Remember.getString(SELECTED_INTERESTED_IN, "")
    val passionFor: String get() = Remember.getString(SELECTED_PASSION_FOR, "")

    /**
     * Resets radius to 100 on every call, which discards any radius set earlier, and leaves
     * passion_for as it was.
     */
    fun initByUser(user: User) {
        Remember.putFloat(SELECTED_LATITUDE, user.latitude)
        Remember.putFloat(SELECTED_LONGITUDE, user.longitude)
        Remember.putString(SELECTED_ADDRESS, user.address)
        Remember.putInt(SELECTED_RADIUS, 100)
        Remember.putString(SELECTED_INTERESTED_IN, user.interested_in)
    }

    /**
     * Each setter writes one key, and the matching getter reads it back.
     */
    fun setLatitude(latitude: Float) = Remember.putFloat(SELECTED_LATITUDE, latitude)
    fun setLongitude(longitude: Float) = Remember.putFloat(SELECTED_LONGITUDE, longitude)
    fun setAddress(address: String) = Remember.putString(SELECTED_ADDRESS, address)
    fun setInterestedIn(interestedIn: String) = Remember.putString(SELECTED_INTERESTED_IN, interestedIn)
    fun setRadius(radius: Int) = Remember.putInt(SELECTED_RADIUS, radius)
    fun setPassionFor(passionFor: String) = Remember.putString(SELECTED_PASSION_FOR, passionFor)
}
