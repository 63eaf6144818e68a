/*
 * Pairs a type string with a count, both mutable constructor properties.
 */
package com.belberia.adamdateseve.commons.events

class NotificationReceivedEvent(var type: String, var count: Int)
