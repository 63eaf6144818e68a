/*
 * Supplies the two registration pages to a pager: the info page, built for the given registration
 * type, and the location page.
 */
package com.belberia.adamdateseve.registration.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.belberia.adamdateseve.registration.InfoFragment
import com.belberia.adamdateseve.registration.LocationFragment
import com.belberia.adamdateseve.registration.RegistrationOptions

class RegistrationPagerAdapter  (
    fm: FragmentManager,
    val type: RegistrationOptions.RegistrationType
) : FragmentStatePagerAdapter(fm) {

    /**
     * Position 0 gets the info page, and every other position gets a new location page; with
     * NUM_PAGES at 2 that other position is only 1.
     */
    override fun getItem(position: Int): Fragment = if (position == 0) {
        InfoFragment.withType(type)
    } else {
        LocationFragment()
    }

    override fun getCount() = NUM_PAGES

    companion object {
        val NUM_PAGES = 2
    }
}
