/*
 * Fragment that shows a tabbed pager for likes and views, with one page per tab. When its view is
 * created it sets a LikesViewsStatePagerAdapter on the pager, using the child fragment manager so
 * the pages live inside this fragment. Then it links the tab layout to the pager, which builds the
 * tabs from the adapter's pages.
 */
package com.belberia.adamdateseve.likes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.likes.adapter.LikesViewsStatePagerAdapter

import kotlinx.android.synthetic.main.fragment_likes_views.*

@Deprecated("likes view is not currently used")
class LikesViewsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_likes_views, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
    }

    fun initRecyclerView() {

        // The adapter is only set while an activity is attached, because it needs the application
        // context.
        activity?.let { fragmentActivity ->

            pagerViewsLikes.adapter =
                LikesViewsStatePagerAdapter(fragmentActivity.applicationContext, childFragmentManager)
        }
        // Tabs mirror whatever adapter the pager holds now; if none was set, no tabs appear.
        tabLayoutLikesViews.setupWithViewPager(pagerViewsLikes)
    }
}
