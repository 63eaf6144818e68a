/*
 * Carries a single mutable sender id and has no other members.
 */
package com.belberia.adamdateseve.commons.events

class MessageReceivedEvent(var senderId : Int)
