/*
 * Plain mutable holder of a single unread views count, with no other state.
 */
package com.belberia.adamdateseve.model.socket

class NewView(
    var unread_views_count: Int
)
