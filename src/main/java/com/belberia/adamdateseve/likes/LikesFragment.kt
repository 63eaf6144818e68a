/*
 * Fragment listing likes page by page in an UltimateRecyclerView, with a footer that asks for more
 * items as the user scrolls. After the view is created it wires the list, then binds
 * LikesViewModel and observes its likes data, then requests the first page. Every response the
 * view model posts marks all likes viewed and appends the page to the adapter. A page smaller than
 * per_page stops further loading, and an empty result shows the empty view.
 */
package com.belberia.adamdateseve.likes

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView
import com.marshalchen.ultimaterecyclerview.layoutmanagers.ScrollSmoothLineaerLayoutManager
import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.likes.adapter.LikesAdapter
import com.belberia.adamdateseve.model.Like
import com.belberia.adamdateseve.model.PaginatedResponse
import com.belberia.adamdateseve.viewmodel.LikesViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory

import kotlinx.android.synthetic.main.fragment_likes.*

@Deprecated("not used.")
class LikesFragment : Fragment() {

    // Set only in assignDataListener and only when an activity is attached; reading it earlier
    // throws.
    lateinit var viewModel: LikesViewModel
    // Keeps every page inserted so far, so itemCount is the running total across pages.
    lateinit var likesAdapter: LikesAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_likes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: the observer writes into likesAdapter, and loadData reads viewModel, so
        // both must be set before the first load.
        initRecyclerView()
        assignDataListener()
        loadData()
    }

    // Hides the spinner whenever the fragment pauses, whatever load is still pending.
    override fun onPause() {
        super.onPause()
        showProgress(false)
    }

    fun initRecyclerView() {

        recyclerViewLikes.setHasFixedSize(false)
        likesAdapter = LikesAdapter(context)
        likesAdapter.setEmptyViewOnInitPolicy(UltimateRecyclerView.EMPTY_CLEAR_ALL)
        val layoutManager = ScrollSmoothLineaerLayoutManager(
            activity?.applicationContext,
            LinearLayoutManager.VERTICAL,
            false,
            300
        )
        recyclerViewLikes.layoutManager = layoutManager
        recyclerViewLikes.setEmptyView(R.layout.empty_view, UltimateRecyclerView.EMPTY_CLEAR_ALL)
        // Runs after setEmptyView, because the empty layout and its TextView only exist inside the
        // list once it has been set.
        recyclerViewLikes.findViewById<TextView>(R.id.text_empty_view).setText(R.string.general_no_likes)
        recyclerViewLikes.setLoadMoreView(R.layout.load_more_layout)
        recyclerViewLikes.setOnLoadMoreListener(object : UltimateRecyclerView.OnLoadMoreListener {
            override fun loadMore(itemsCount: Int, maxLastVisiblePosition: Int) {
                // Handler to add a delay to view loading progressbar
                Handler().postDelayed({
                    // The load runs 500 ms after the footer appears; if the fragment's view was
                    // destroyed in that time, getView() is null and nothing is requested.
                    if (view != null) loadData()
                }, 500)
            }

        })
        recyclerViewLikes.itemViewCacheSize = likesAdapter.additionalItems
        val mDividerItemDecoration =
            DividerItemDecoration(recyclerViewLikes.context, layoutManager.orientation)
        recyclerViewLikes.addItemDecoration(mDividerItemDecoration)

        recyclerViewLikes.adapter = likesAdapter
    }

    fun assignDataListener() {
        activity?.let { fragmentActivity ->
            viewModel = ViewModelProviders.of(this, ViewModelFactory(fragmentActivity)).get(LikesViewModel::class.java)
            // Bound to the view lifecycle, so updates stop when the view is destroyed.
            viewModel.likes.observe(viewLifecycleOwner, Observer { response ->
                // update the UI
                clearUnviewedLikes()
                displayLikes(response)
            })
        }
    }

    fun loadData() {
        viewModel.loadLikes()
        // Spinner shows only when the current value holds an empty data list; with no value yet
        // the size is null, null == 0 is false, and no spinner appears.
        if (viewModel.likes.value?.data?.size == 0) {
            showProgress(true)
        }
    }

    fun displayLikes(likes: PaginatedResponse<Like>?) {
        showProgress(false)
        // A null response or null data list shows the empty view and adds nothing to the adapter.
        if (likes == null || likes.data == null) {

            // No data loaded, show empty state
            recyclerViewLikes.showEmptyView()

        } else {
            likesAdapter.insert(likes.data)
            // With per_page 20, a page of 12 disables the footer; a last page of exactly 20 keeps
            // it on until the next request returns fewer.
            if (likes.data.size < likes.per_page) {
                // End of pages, disable loading progressbar at the end of the list
                recyclerViewLikes.disableLoadmore()
            }
            // Checked after inserting, so the empty view appears only when no page has added any
            // item.
            if (likesAdapter.itemCount == 0) {
                // No likes to show
                recyclerViewLikes.showEmptyView()
            }
        }
    }

    fun showProgress(visible: Boolean) {
        // INVISIBLE keeps the spinner's layout space, so surrounding views do not shift.
        progressLikes.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    // Called for each response before it is shown, so all likes are marked viewed once data
    // arrives.
    fun clearUnviewedLikes() {
        viewModel.setAllLikesViewed()
    }
}
