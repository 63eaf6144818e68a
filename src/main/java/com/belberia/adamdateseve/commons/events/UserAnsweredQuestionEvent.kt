/*
 * Empty marker that the question dialog posts on the default EventBus after a correct answer.
 */
package com.belberia.adamdateseve.commons.events

class UserAnsweredQuestionEvent
