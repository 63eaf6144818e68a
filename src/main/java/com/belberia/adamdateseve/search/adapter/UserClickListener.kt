/*
 * Callback through which the search list passes a tapped user on.
 */
package com.belberia.adamdateseve.search.adapter

import com.belberia.adamdateseve.model.BaseUser

interface UserClickListener {
    fun onUserClicked(user: BaseUser)
}
