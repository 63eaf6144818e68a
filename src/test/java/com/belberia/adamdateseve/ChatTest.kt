/*
 * Robolectric tests of ChatActivity against the backend behind BackendRule: each test stores a
 * logged-in user, opens the chat with another seeded user and drives the send button. chatRows
 * turns the adapter into short strings, so whole row lists are compared. The store is shared with
 * the backend, so it is read and changed inside synchronized blocks, and waitUntil polls for the
 * app's asynchronous work.
 */
package com.belberia.adamdateseve

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.belberia.adamdateseve.commons.chat_message.HeaderChatMessageItemView
import com.belberia.adamdateseve.commons.chat_message.IncomingListItem
import com.belberia.adamdateseve.commons.chat_message.OutgoingListItem
import com.belberia.adamdateseve.commons.chat_message.TopLoadingButtonItemView
import com.belberia.adamdateseve.commons.user_question.UserQuestionFragment
import com.belberia.adamdateseve.messages.EmojiHelper
import com.belberia.adamdateseve.model.MessageUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date

/** One chat row as the adapter binds it: "H:<date>", "T:top", "I:<time> <text>" or "O:<time> <text>". */
private fun chatRows(activity: ChatActivity): List<String> {
    // Every position is bound into a newly created view holder rather than read from the screen,
    // so rows outside the visible area are listed too.
    val list = activity.findViewById<RecyclerView>(R.id.recyclerViewChat)
    val adapter = activity.sectionAdapter
    return (0 until adapter.itemCount).map { i ->
        when (val h = adapter.onCreateViewHolder(list, adapter.getItemViewType(i)).also { adapter.onBindViewHolder(it, i) }) {
            is HeaderChatMessageItemView -> "H:${h.title.text}"
            is TopLoadingButtonItemView -> "T:top"
            is IncomingListItem -> "I:${h.messageTime.text} ${h.messageText.text}"
            is OutgoingListItem -> "O:${h.messageTime.text} ${h.messageText.text}"
            else -> "?"
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val backendRule = BackendRule()

    private val store get() = backendRule.backend.store()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns once the progress bar is no longer visible, which is when the first page of messages
     * has been handled.
     */
    private fun openChat(email: String, withEmail: String): ChatActivity {
        storeLoggedInUser(email)
        val other = store.byEmail(withEmail)
        val intent = ChatActivity.instance(app, MessageUser(other.id, other.name, other.photo))
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        waitUntil { activity.findViewById<View>(R.id.progressChat).visibility != View.VISIBLE }
        return activity
    }

    private fun send(activity: ChatActivity, text: String) {
        activity.findViewById<EditText>(R.id.editTextMessage).setText(text)
        activity.findViewById<ImageButton>(R.id.buttonSend).performClick()
    }

    @Test
    fun chatShowsPagesOldestFirstByDaySendsEmojiTextAndMarksRead() {
        val max = store.byEmail("max@example.com")
        val anna = store.byEmail("anna@example.com")
        val yesterday = LocalDateTime.now().minusDays(1)
        synchronized(store) {
            // Seeded messages move back a day to fall under yesterday's header; then ten new ones
            // alternate, odd i from anna to max (incoming for max, "I:") and even i from max to
            // anna ("O:").
            store.messages.forEach { it.createdAt = yesterday }
            for (i in 1..10) store.addMessage(if (i % 2 == 0) max.id else anna.id, if (i % 2 == 0) anna.id else max.id, "Message $i")
        }
        // times follows store order with the two seeded messages first, so Message i has its time
        // at index i + 1, e.g. Message 1 at times[2].
        val times = synchronized(store) { store.messages.map { SimpleDateFormat("HH:mm").format(Date.from(it.createdAt.atZone(ZoneId.systemDefault()).toInstant())) } }
        val day = { t: LocalDateTime -> SimpleDateFormat("d MMM yyyy").format(Date.from(t.atZone(ZoneId.systemDefault()).toInstant())) }
        val today = (1..10).map { i -> (if (i % 2 == 0) "O:" else "I:") + "${times[i + 1]} Message $i" }

        val activity = openChat("max@example.com", "anna@example.com")
        // The first page ends with the ten new messages, oldest first under today's header, and
        // the load button on top means older ones remain.
        assertEquals(listOf("T:top", "H:" + day(LocalDateTime.now())) + today, chatRows(activity))
        // The page as the server sent it, newest first.
        val page = activity.viewModel.messages.value!!.map { it.id.toInt() }
        assertEquals(page.sortedDescending(), page)
        waitUntil { synchronized(store) { store.messages.filter { it.receiverId == max.id }.all { it.viewed } } }

        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewChat)
        list.scrollToPosition(0)
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        (list.findViewHolderForAdapterPosition(0) as TopLoadingButtonItemView).buttonLoad.performClick()
        // 14 rows: yesterday's header, the two seeded messages, today's header and the ten new
        // ones; the load button is gone.
        waitUntil { chatRows(activity).size == 14 }
        assertEquals(listOf("H:" + day(yesterday), "O:${times[0]} Hi Anna, fancy a jazz evening?",
            "I:${times[1]} Hi Max, sounds great!", "H:" + day(LocalDateTime.now())) + today, chatRows(activity))
        val incoming = list.findViewHolderForAdapterPosition(2) as? IncomingListItem
        // The avatar is only checked when the row is bound on screen; it must leave the no_photo
        // placeholder.
        if (incoming != null) waitUntil { shadowOf(incoming.userAvatarImage.drawable).createdFromResId != R.drawable.no_photo }

        // "+" and "%" have meanings in URL encoding, so the row and the decoded stored text only
        // match the input if sending encodes and display decodes.
        send(activity, "Hi 😀 a+b%")
        waitUntil { chatRows(activity).last().endsWith(" Hi 😀 a+b%") && chatRows(activity).last().startsWith("O:") }
        assertEquals("", activity.findViewById<EditText>(R.id.editTextMessage).text.toString())
        val stored = synchronized(store) { store.messages.last() }
        assertEquals(listOf(max.id, anna.id, "Hi 😀 a+b%"), listOf(stored.senderId, stored.receiverId, EmojiHelper.decodeEmoji(stored.text)))

        // A long outgoing message's bubble stays wholly inside its row, beside the avatar.
        send(activity, "Morning! Weather looks calm today. ".repeat(8) + "Walk by the river?")
        waitUntil { chatRows(activity).last().endsWith(" by the river?") }
        list.scrollToPosition(activity.sectionAdapter.itemCount - 1)
        settle()
        val row = list.findViewHolderForAdapterPosition(activity.sectionAdapter.itemCount - 1) as OutgoingListItem
        val x = { v: View -> IntArray(2).also { v.getLocationInWindow(it) }[0] }
        // x is a view's left edge in window coordinates; the bubble, the text's parent, must begin
        // at or right of the row's left padding.
        assertTrue(x(row.messageText.parent as View) >= x(row.itemView) + row.itemView.paddingLeft)
    }

    @Test
    fun aMessageTheOtherUserSendsWhileTheChatIsOpenAppears() {
        val max = store.byEmail("max@example.com")
        val anna = store.byEmail("anna@example.com")
        val activity = openChat("max@example.com", "anna@example.com")
        // The message added next reaches the open chat only through the socket, so the test waits
        // until max has joined his room.
        waitForSocketRoom(backendRule.backend, max.id)
        // Stored encoded, as the app sends text, so the row must show it decoded.
        store.addMessage(anna.id, max.id, EmojiHelper.encodeEmoji("Live 😀 hello"))
        waitUntil { chatRows(activity).last().let { it.startsWith("I:") && it.endsWith(" Live 😀 hello") } }
    }

    @Test
    fun sendingToAUserWithASecretQuestionShowsTheQuestionAndSendsAfterTheAnswer() {
        val activity = openChat("max@example.com", "bella@example.com")
        send(activity, "Hello Bella")
        // bella has a secret question, so sending first opens the question dialog; the message
        // goes out only after the answer is submitted.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("user_question_dialog")?.view != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("user_question_dialog") as UserQuestionFragment
        dialog.requireView().findViewById<EditText>(R.id.editTextAnswer).setText("green")
        dialog.requireView().findViewById<View>(R.id.buttonSubmit).performClick()
        waitUntil { chatRows(activity).lastOrNull()?.let { it.startsWith("O:") && it.endsWith(" Hello Bella") } == true }
        assertTrue(synchronized(store) { store.messages.last().text == EmojiHelper.encodeEmoji("Hello Bella") })
    }
}
