/*
 * Supplies the two tabs of a likes and views pager. Position 0 is a new LikesFragment titled from
 * tab_likes; any other position is a new ViewsFragment titled from tab_views. NUM_PAGES limits the
 * pager to these two positions.
 */
package com.belberia.adamdateseve.likes.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.likes.LikesFragment
import com.belberia.adamdateseve.likes.ViewsFragment

class LikesViewsStatePagerAdapter(var context: Context, fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    companion object {
        const val NUM_PAGES = 2
    }

    override fun getItem(position: Int): Fragment {

        return when (position) {
            // Each call builds a fresh fragment. Because getCount returns 2, the else branch only
            // ever serves position 1.
            0 -> LikesFragment()
            else -> ViewsFragment()
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> context.getString(R.string.tab_likes)
            else -> context.getString(R.string.tab_views)
        }
    }

    override fun getCount(): Int {
        return NUM_PAGES
    }

}
