package com.belberia.adamdateseve.model

import java.io.Serializable
import java.util.Date

/**
 * One search result from matches. Passed to UserDetailsActivity and ChatActivity as a
 * Serializable extra. birthday arrives in the backend's date format (yyyy-MM-dd HH:mm:ss) and is
 * parsed by the Retrofit Gson converter; the age shown is computed from it.
 */
data class MatchedUser(
    override val id: Int? = null,
    override val name: String? = null,
    override val photo: String? = null,
    val birthday: Date? = null
) : BaseUser, Serializable
