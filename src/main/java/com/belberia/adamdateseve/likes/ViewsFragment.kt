/*
 * Shows a paginated list of UserView entries from UserViewsViewModel in a load-more recycler view.
 * Clicking a MessageUser row opens its detail screen. onViewCreated builds the list, click
 * handler, LiveData observer and refresh button, then asks for the first page. Each emitted page
 * first marks all views as viewed through the view model and is then appended to the adapter.
 * While the fragment is started, a notification event with a positive count reveals a refresh
 * control that resets the list and reloads from page 0.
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

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView
import com.marshalchen.ultimaterecyclerview.layoutmanagers.ScrollSmoothLineaerLayoutManager
import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.UserDetailsActivity
import com.belberia.adamdateseve.commons.events.NotificationReceivedEvent
import com.belberia.adamdateseve.likes.adapter.ViewsAdapter
import com.belberia.adamdateseve.model.BaseUser
import com.belberia.adamdateseve.model.MessageUser
import com.belberia.adamdateseve.model.PaginatedResponse
import com.belberia.adamdateseve.model.UserView
import com.belberia.adamdateseve.search.adapter.UserClickListener
import com.belberia.adamdateseve.viewmodel.UserViewsViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory

import kotlinx.android.synthetic.main.fragment_views.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ViewsFragment : Fragment() {

    lateinit var viewModel: UserViewsViewModel
    lateinit var viewsAdapter: ViewsAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_views, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: initRecyclerView creates viewsAdapter, which initAdapterListener needs.
        // assignDataListener sets viewModel before loadData uses it.
        initRecyclerView()
        initAdapterListener()
        assignDataListener()
        initListener()
        loadData()
    }

    override fun onStart() {
        // Registered only between onStart and onStop, so onNotificationReceived touches
        // textRefresh only while the fragment is started.
        EventBus.getDefault().register(this)
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        super.onPause()
        // Hides the spinner on pause so it is not left showing when the fragment returns.
        showProgress(false)
    }

    fun initRecyclerView() {
        recyclerViewViews.setHasFixedSize(false)
        viewsAdapter = ViewsAdapter(context)
        viewsAdapter.setEmptyViewOnInitPolicy(UltimateRecyclerView.EMPTY_CLEAR_ALL)
        val layoutManager = ScrollSmoothLineaerLayoutManager(activity?.applicationContext, DividerItemDecoration.VERTICAL, false, 300)
        recyclerViewViews.layoutManager = layoutManager
        recyclerViewViews.setEmptyView(R.layout.empty_view, UltimateRecyclerView.EMPTY_CLEAR_ALL)
        recyclerViewViews.findViewById<TextView>(R.id.text_empty_view).text = getString(R.string.general_no_views)
        recyclerViewViews.setLoadMoreView(R.layout.load_more_layout)
        recyclerViewViews.setOnLoadMoreListener(object : UltimateRecyclerView.OnLoadMoreListener {
            // The load is posted 500 ms later. The view check skips it if the fragment's view was
            // destroyed in the meantime.
            override fun loadMore(p0: Int, p1: Int) {
                // Load more page
                Handler().postDelayed({ if (view != null) this@ViewsFragment.loadData() }, 500)
            }
        })
        recyclerViewViews.setItemViewCacheSize(viewsAdapter.additionalItems)
        val divider = DividerItemDecoration(recyclerViewViews.context, layoutManager.orientation)
        recyclerViewViews.addItemDecoration(divider)
        recyclerViewViews.setAdapter(viewsAdapter)
    }

    fun initAdapterListener() {
        viewsAdapter.clickListener = object : UserClickListener {
            override fun onUserClicked(user: BaseUser) {
                activity?.let {
                    user?.let {
                        if(user is MessageUser)
                            startActivity(UserDetailsActivity.instance(activity!!, user))
                    }
                }
            }

        }
    }

    fun assignDataListener() {
        activity?.let {
            viewModel = ViewModelProviders.of(this, ViewModelFactory(activity!!)).get(UserViewsViewModel::class.java)
            // Bound to viewLifecycleOwner, so updates stop with the view. Every emission,
            // including null, marks views as viewed before being displayed.
            viewModel.views.observe(viewLifecycleOwner, object : Observer<PaginatedResponse<UserView>> {
                override fun onChanged(t: PaginatedResponse<UserView>?) {
                    this@ViewsFragment.clearUnviewedViews()
                    this@ViewsFragment.displayUserViews(t)
                }
            })
        }
    }

    fun loadData() {
        viewModel.loadUserViews()
        // The spinner shows only when cached data is an empty list. A null value or null data
        // makes the comparison false, so no spinner appears.
        if(viewModel.views.value?.data?.size == 0) showProgress(true)
    }

    fun displayUserViews(userViews: PaginatedResponse<UserView>?) {
        showProgress(false)
        // A null response and a response with null data both fall through to the empty view.
        userViews?.let {
            if(userViews.data != null) {
                viewsAdapter.insert(userViews.data)
                // A page shorter than per_page is taken as the last one. With per_page 20, a page
                // of 7 disables load-more, while a full page of 20 keeps it enabled.
                if(userViews.data.size < userViews.per_page) {
                    recyclerViewViews.disableLoadmore()
                }
                // The empty view appears only when the adapter holds no rows at all, so an empty
                // later page leaves earlier rows in place.
                if(viewsAdapter.itemCount == 0) recyclerViewViews.showEmptyView()
            } else {
                recyclerViewViews.showEmptyView()
            }
        }?: run { recyclerViewViews.showEmptyView() }
    }

    fun showProgress(show: Boolean) {
        progressViews.setVisibility(if(show) View.VISIBLE else View.INVISIBLE)
    }

    fun clearUnviewedViews() {
        viewModel.setAllViewsViewed()
    }

    fun initListener() {
        textRefresh.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                textRefresh.setVisibility(View.INVISIBLE)
                reloadData()
            }

        })
    }

    fun reloadData() {
        // Clears the rows and sets the cached data to an empty list so loadData's size check shows
        // the spinner. Sets the page counter back to 0 and re-enables load-more after a short page
        // disabled it.
        viewsAdapter.removeAll()
        viewModel.views.value?.data = listOf()
        viewModel.page = 0
        recyclerViewViews.reenableLoadmore()
        loadData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onNotificationReceived(event: NotificationReceivedEvent) {
        // Only a positive count reveals the refresh control. ThreadMode.MAIN delivers the event on
        // the main thread, where the view can be changed.
        if(event.count > 0) textRefresh.setVisibility(View.VISIBLE)
    }


}
