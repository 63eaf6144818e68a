/*
 * Empty marker class with no fields, constructor arguments or methods.
 */
package com.belberia.adamdateseve.commons.events

class UserPhotoDeletedEvent
