package com.belberia.adamdateseve.model

/**
 * Answer of calls that only report an outcome (forgotpassword): success flag and a readable
 * message. A missing success reads as false.
 */
data class GenericResponse(
    val success: Boolean = false,
    val message: String? = null
)
