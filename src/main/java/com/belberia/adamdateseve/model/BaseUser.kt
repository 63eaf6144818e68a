/*
 * Contract for user-like models that expose an optional id, name and photo.
 */
package com.belberia.adamdateseve.model

interface BaseUser {
    val id: Int?
    val name: String?
    val photo: String?
}
