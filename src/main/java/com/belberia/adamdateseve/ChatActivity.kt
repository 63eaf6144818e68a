package com.belberia.adamdateseve

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belberia.adamdateseve.commons.activity.BaseSocketActivity
import com.belberia.adamdateseve.commons.chat_message.HeaderChatMessageSection
import com.belberia.adamdateseve.commons.chat_message.IncommingChatMessageSection
import com.belberia.adamdateseve.commons.chat_message.OutgoingChatMessageSection
import com.belberia.adamdateseve.commons.chat_message.TopLoadingSection
import com.belberia.adamdateseve.commons.events.LiveMessageReceivedEvent
import com.belberia.adamdateseve.commons.events.MessageReceivedEvent
import com.belberia.adamdateseve.commons.events.RefreshNotificationCount
import com.belberia.adamdateseve.commons.events.UserAnsweredQuestionEvent
import com.belberia.adamdateseve.commons.user_question.UserQuestionFragment
import com.belberia.adamdateseve.messages.EmojiHelper
import com.belberia.adamdateseve.model.BaseUser
import com.belberia.adamdateseve.model.MatchedUser
import com.belberia.adamdateseve.model.Message
import com.belberia.adamdateseve.model.MessageUser
import com.belberia.adamdateseve.viewmodel.ChatViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Conversation with one user: pages of messagesfromuser shown oldest first under a date header
 * per day, a top row that loads the next older page, and an input that sends with createmessage.
 * The rows are rebuilt from the view model's sorted allMessages whenever a page, a sent message or
 * a live message arrives.
 */
class ChatActivity : BaseSocketActivity() {

    lateinit var viewModel: ChatViewModel

    lateinit var sectionAdapter: SectionedRecyclerViewAdapter

    lateinit var layoutManager: LinearLayoutManager

    var remoteParticipant: BaseUser? = null

    /**
     * True while the last page was full, so an older page may exist and the top row is shown.
     */
    var hasOlderMessages: Boolean = false

    /**
     * Set by the top row, so the next page keeps the visible rows in place instead of scrolling to
     * the end.
     */
    var loadingOlderMessages: Boolean = false

    /**
     * The text of the send in progress. It is cleared from the input when the server returns the
     * created message, and sent again after the secret question is answered.
     */
    var pendingMessage: String? = null

    /**
     * Day key of a message date, used to start a new header section per day.
     */
    private val dayFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())

    companion object {

        const val REMOTE_PARTICIPANT = "remote_participant"

        private const val TAG_TOP_LOADING = "top_loading"
        private const val TAG_USER_QUESTION_DIALOG = "user_question_dialog"

        fun instance(context: Context, user: MatchedUser): Intent {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra(REMOTE_PARTICIPANT, user)
            return intent
        }

        fun instance(context: Context, user: MessageUser): Intent {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra(REMOTE_PARTICIPANT, user)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        // The input stays above the keyboard and the list shrinks instead.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        remoteParticipant = intent?.getSerializableExtra(REMOTE_PARTICIPANT) as? BaseUser

        // Without the other person's id there is nothing to load or send.
        if (remoteParticipant?.id == null) {
            displayUserNotExist()
            return
        }

        initActionBar()
        initRecyclerView()
        initViewModel()
        initClickListeners()
    }

    /**
     * Registered only while started; live messages that arrive meanwhile are fetched again with
     * the next top request, since it asks for everything newer than the last message shown.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    fun initActionBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbarChat)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = remoteParticipant?.name ?: ""
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    fun initRecyclerView() {
        sectionAdapter = SectionedRecyclerViewAdapter()
        layoutManager = LinearLayoutManager(this)
        // A short conversation sits at the bottom, next to the input.
        layoutManager.stackFromEnd = true

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewChat)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = sectionAdapter
    }

    fun initViewModel() {
        viewModel = ViewModelProviders.of(this, ViewModelFactory(this))
            .get(ChatViewModel::class.java)

        // A retained view model (after recreation) already holds the messages.
        if (viewModel.allMessages.isEmpty()) {
            displayProgress(true)
        } else {
            displayMessages()
        }

        // The view model needs the stored user's token, so loading starts once it arrives.
        viewModel.user.observe(this, Observer { user ->
            if (user != null) {
                if (viewModel.allMessages.isEmpty()) {
                    loadMessages()
                }
                setMessagesRead()
            }
        })

        // One page of older messages; null means an empty page or a failed request, so no older
        // page is offered any more.
        viewModel.messages.observe(this, Observer { page ->
            displayProgress(false)
            hasOlderMessages = page != null && page.size >= viewModel.per_page
            displayPage()
        })

        viewModel.messagesNewlyCreated.observe(this, Observer { created ->
            if (created != null) {
                if (pendingMessage != null) {
                    pendingMessage = null
                    findViewById<EditText>(R.id.editTextMessage).setText("")
                }
                displayMessages()
                scrollToLastMessage()
            }
        })

        viewModel.messagesFromTop.observe(this, Observer { newMessages ->
            if (newMessages != null) {
                displayMessages()
                scrollToLastMessage()
                // The new messages are on screen now, so they count as read.
                if (newMessages.any { isIncoming(it) }) {
                    setMessagesRead()
                }
            }
        })

        // The server refused the message until this user's secret question is answered. Only a
        // send of this screen shows it, not a value kept from before a recreation.
        viewModel.userSecretQuestion.observe(this, Observer { question ->
            if (question != null && pendingMessage != null) {
                displayAnswerQuestionDialog(question)
            }
        })

        viewModel.setAllMessagesViewedSuccessFlag.observe(this, Observer { viewed ->
            if (viewed == true) {
                EventBus.getDefault().post(RefreshNotificationCount())
            }
        })
    }

    fun initClickListeners() {
        findViewById<ImageButton>(R.id.buttonSend).setOnClickListener { sendMessage() }
    }

    fun loadMessages() {
        remoteParticipant?.id?.let { viewModel.loadMessagesFromUser(it) }
    }

    fun loadOlderMessages() {
        loadingOlderMessages = true
        loadMessages()
    }

    fun loadNewMessages() {
        remoteParticipant?.id?.let { viewModel.getTopMessagesFromUser(it) }
    }

    fun setMessagesRead() {
        remoteParticipant?.id?.let { viewModel.setAllMessagesRead(it) }
    }

    fun sendMessage() {
        val text = findViewById<EditText>(R.id.editTextMessage).text?.toString()?.trim() ?: return
        // An empty input sends nothing.
        if (text.isEmpty()) {
            return
        }

        remoteParticipant?.id?.let { userId ->
            pendingMessage = text
            viewModel.sendMessage(userId, EmojiHelper.encodeEmoji(text))
        }
    }

    /**
     * Shows a loaded page. An older page keeps the rows on screen where they were; the first page
     * scrolls to the newest message.
     */
    fun displayPage() {
        val previousCount = sectionAdapter.itemCount
        val firstVisible = layoutManager.findFirstVisibleItemPosition()

        displayMessages()

        if (loadingOlderMessages && previousCount > 0 && firstVisible != RecyclerView.NO_POSITION) {
            // The rows added above the old first visible row push it down by the count difference.
            val position = firstVisible + (sectionAdapter.itemCount - previousCount)
            layoutManager.scrollToPositionWithOffset(position.coerceAtLeast(0), 0)
        } else {
            scrollToLastMessage()
        }
        loadingOlderMessages = false
    }

    /**
     * Rebuilds every row from allMessages (sorted by id, so oldest first): the top loading row
     * when an older page may exist, then per day a date header followed by that day's incoming and
     * outgoing messages.
     */
    fun displayMessages() {
        sectionAdapter.removeAllSections()

        if (hasOlderMessages) {
            sectionAdapter.addSection(TAG_TOP_LOADING, TopLoadingSection(View.OnClickListener {
                loadOlderMessages()
            }))
        }

        var lastDay: String? = null
        for (message in viewModel.allMessages) {
            val createdAt: Date? = message.getCreatedAt()
            if (createdAt != null) {
                val day = dayFormat.format(createdAt)
                if (day != lastDay) {
                    sectionAdapter.addSection(HeaderChatMessageSection(createdAt.time))
                    lastDay = day
                }
            }

            if (isIncoming(message)) {
                sectionAdapter.addSection(IncommingChatMessageSection(message))
            } else {
                sectionAdapter.addSection(OutgoingChatMessageSection(message))
            }
        }

        sectionAdapter.notifyDataSetChanged()
    }

    /**
     * A message is incoming when the other person of this chat sent it.
     */
    fun isIncoming(message: Message): Boolean {
        return message.getUser().getId() == remoteParticipant?.id?.toString()
    }

    fun scrollToLastMessage() {
        val count = sectionAdapter.itemCount
        if (count > 0) {
            findViewById<RecyclerView>(R.id.recyclerViewChat).scrollToPosition(count - 1)
        }
    }

    fun displayProgress(visible: Boolean) {
        findViewById<ProgressBar>(R.id.progressChat).visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun displayUserNotExist() {
        Toast.makeText(this, R.string.general_user_not_exist, Toast.LENGTH_LONG).show()
        finish()
    }

    fun displayAnswerQuestionDialog(question: String) {
        if (isFinishing) {
            return
        }

        // A dialog still showing under the same tag is replaced, so two never stack.
        val ft = supportFragmentManager.beginTransaction()
        val prev = supportFragmentManager.findFragmentByTag(TAG_USER_QUESTION_DIALOG)
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)

        remoteParticipant?.id?.let { userId ->
            val dialogFragment = UserQuestionFragment.newInstance(userId, question)
            dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.PurchaseDialog)
            // Only answering or cancelling closes it.
            dialogFragment.isCancelable = false
            dialogFragment.userQuestionListener = object : UserQuestionFragment.UserQuestionListener {
                override fun onCancelled() {
                    closeScreenAfterCancelledQuestion()
                }
            }
            dialogFragment.show(ft, TAG_USER_QUESTION_DIALOG)
        }
    }

    fun closeScreenAfterCancelledQuestion() {
        pendingMessage = null
        Toast.makeText(this, R.string.user_question_dialog_cancelled, Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * The answer was accepted, so the refused message is sent again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserAnsweredQuestion(event: UserAnsweredQuestionEvent) {
        Log.i("msg", "user answered the secret question, sending the message again")
        val text = pendingMessage ?: return
        remoteParticipant?.id?.let { userId ->
            viewModel.sendMessage(userId, EmojiHelper.encodeEmoji(text))
        }
    }

    /**
     * The socket event names the receiver, not the sender, so any message to the current user
     * asks for what is newer than the last message here; a message of another chat returns
     * nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLiveMessageReceived(event: LiveMessageReceivedEvent) {
        val currentUserId = viewModel.user.value?.userId
        if (currentUserId != null && currentUserId != event.receiver_id.toString()) {
            return
        }
        loadNewMessages()
    }

    /**
     * A push message from the other person of this chat fetches the new messages too.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageReceived(event: MessageReceivedEvent) {
        if (event.senderId == remoteParticipant?.id) {
            loadNewMessages()
        }
    }
}
