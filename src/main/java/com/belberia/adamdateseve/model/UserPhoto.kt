/*
 * One photo entry, Serializable because User holds a list of these and is itself Serializable.
 */
package com.belberia.adamdateseve.model

import java.io.Serializable

data class UserPhoto(
        var id: Int,
        var image: String,
        var position: Int,
        var image_thumb: String,
        var full_image: String
) : Serializable
