/*
 * Response for an unapproved user with an optional message and secret question.
 */
package com.belberia.adamdateseve.model

class UnapprovedUserResponse (
    val message: String?,
    val secret_question: String?
)
