package com.belberia.adamdateseve.messages

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView
import com.marshalchen.ultimaterecyclerview.layoutmanagers.ScrollSmoothLineaerLayoutManager
import com.belberia.adamdateseve.ChatActivity
import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.commons.events.LiveMessageReceivedEvent
import com.belberia.adamdateseve.commons.events.MessageReceivedEvent
import com.belberia.adamdateseve.messages.adapter.MessagesAdapter
import com.belberia.adamdateseve.model.ChatChannel
import com.belberia.adamdateseve.model.MessageUser
import com.belberia.adamdateseve.model.PaginatedResponse
import com.belberia.adamdateseve.viewmodel.MessagesViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Tab 1 of MainActivity: the user's chat channels, page by page, newest first. A tap opens the
 * chat with the other person; live message events update the unread badges of the rows.
 */
class MessagesFragment : Fragment() {

    lateinit var viewModel: MessagesViewModel
    lateinit var messagesAdapter: MessagesAdapter

    /**
     * Set when a chat is opened, so the list is loaded again on return: reading a chat clears its
     * unread count and may change the last message.
     */
    var reloadOnResume: Boolean = false

    /**
     * Ids of the channels in the list. Two reloads close together (a live event and a push for
     * the same message) both deliver page 1, and the second copy is skipped by these ids.
     */
    val displayedChannelIds = HashSet<Int>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_messages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter must exist before the view model delivers the first page. The view model
        // loads page 1 by itself once the stored user is read, so no loadData call is made here.
        initRecyclerView()
        initAdapterListener()
        assignDataListener()
    }

    override fun onStart() {
        super.onStart()
        // Live events update the rows only while the fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        if (reloadOnResume) {
            reloadOnResume = false
            reloadData()
        }
    }

    override fun onPause() {
        super.onPause()
        showProgress(false)
    }

    fun initRecyclerView() {
        val recyclerView = requireView().findViewById<UltimateRecyclerView>(R.id.recyclerViewMessages)
        recyclerView.setHasFixedSize(false)
        messagesAdapter = MessagesAdapter(requireContext())
        messagesAdapter.setEmptyViewOnInitPolicy(UltimateRecyclerView.EMPTY_CLEAR_ALL)

        val layoutManager = ScrollSmoothLineaerLayoutManager(activity?.applicationContext, DividerItemDecoration.VERTICAL, false, 300)
        recyclerView.layoutManager = layoutManager
        recyclerView.setEmptyView(R.layout.empty_view, UltimateRecyclerView.EMPTY_CLEAR_ALL)
        recyclerView.findViewById<TextView>(R.id.text_empty_view)?.text = getString(R.string.general_no_messages)
        recyclerView.setLoadMoreView(R.layout.load_more_layout)
        recyclerView.setOnLoadMoreListener(object : UltimateRecyclerView.OnLoadMoreListener {
            override fun loadMore(itemsCount: Int, maxLastVisiblePosition: Int) {
                // The next page is requested 500 ms later, like the other lists.
                Handler().postDelayed({ if (view != null) loadData() }, 500)
            }
        })
        recyclerView.setItemViewCacheSize(messagesAdapter.additionalItems)
        val divider = DividerItemDecoration(recyclerView.context, layoutManager.orientation)
        recyclerView.addItemDecoration(divider)
        recyclerView.setAdapter(messagesAdapter)
    }

    fun initAdapterListener() {
        messagesAdapter.messageClickListener = object : MessagesAdapter.MessagesClickListener {
            override fun onMessageClicked(remoteParticipant: MessageUser) {
                showChatScreen(remoteParticipant)
            }
        }
    }

    fun showChatScreen(remoteParticipant: MessageUser) {
        activity?.let {
            reloadOnResume = true
            startActivity(ChatActivity.instance(it, remoteParticipant))
        }
    }

    fun assignDataListener() {
        activity?.let {
            viewModel = ViewModelProviders.of(this, ViewModelFactory(it)).get(MessagesViewModel::class.java)

            // The adapter tells own last messages from the other person's by this id.
            viewModel.user.observe(viewLifecycleOwner, Observer { user ->
                messagesAdapter.currentUserId = user?.userId?.toIntOrNull()
            })

            viewModel.messages.observe(viewLifecycleOwner, Observer { chatChannels ->
                displayMessages(chatChannels)
            })

            // The first page is on its way unless it already arrived.
            if (viewModel.messages.value == null) {
                showProgress(true)
            }
        }
    }

    fun loadData() {
        viewModel.loadMessages()
    }

    fun displayMessages(chatChannels: PaginatedResponse<ChatChannel>?) {
        showProgress(false)
        val recyclerView = view?.findViewById<UltimateRecyclerView>(R.id.recyclerViewMessages) ?: return

        if (chatChannels != null) {
            // Inserted even when empty: the change ends the list's load-more wait.
            val newChannels = chatChannels.data.filter { displayedChannelIds.add(it.id) }
            messagesAdapter.insert(newChannels)
            // A page shorter than per_page is the last one.
            if (chatChannels.data.size < chatChannels.per_page) {
                recyclerView.disableLoadmore()
            }
            if (messagesAdapter.itemCount == 0) {
                recyclerView.showEmptyView()
            } else {
                recyclerView.hideEmptyView()
            }
        } else {
            // A failed page stops load-more, so scrolling does not keep asking for later pages.
            recyclerView.disableLoadmore()
            if (messagesAdapter.itemCount == 0) {
                recyclerView.showEmptyView()
            }
        }
    }

    /**
     * Starts the list again from page 1.
     */
    fun reloadData() {
        val recyclerView = view?.findViewById<UltimateRecyclerView>(R.id.recyclerViewMessages) ?: return
        messagesAdapter.removeAll()
        displayedChannelIds.clear()
        viewModel.page = 0
        recyclerView.reenableLoadmore()
        showProgress(true)
        loadData()
    }

    fun showProgress(show: Boolean) {
        view?.findViewById<ProgressBar>(R.id.progressMessages)?.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    /**
     * A live message sets the unread count of its channel's row. A channel not in the list yet (a
     * new conversation) reloads the list, so it shows up at the top.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLiveMessageReceived(event: LiveMessageReceivedEvent) {
        val updated = messagesAdapter.updateNotificationCountForUser(
            event.chat_channel_id,
            event.current_chat_unread_messages_count
        )
        if (!updated) {
            reloadData()
        }
    }

    /**
     * A push message carries only the sender, not the channel or its count, so the list is loaded
     * again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageReceived(event: MessageReceivedEvent) {
        reloadData()
    }
}
