/*
 * Checks the messages tab of MainActivity: one row per conversation, the unread marker and badge,
 * a chat that marks messages read, paging on scroll, and a live message updating its row.
 * openMessages logs a user in, starts MainActivity and selects tab 1. It waits for the
 * MessagesFragment view to exist and its progress view to leave, then returns the controller
 * together with the fragment so a test can pause and restart the activity. Rows are reached
 * through the UltimateRecyclerView's inner RecyclerView and its view holders, which are waited for
 * because a holder exists only after layout.
 */
package com.belberia.adamdateseve

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.belberia.adamdateseve.backend.Store
import com.belberia.adamdateseve.messages.MessagesFragment
import com.belberia.adamdateseve.messages.adapter.MessageItemCommonBinder
import com.belberia.adamdateseve.model.MessageUser
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @get:Rule val backendRule = BackendRule()

    private val store get() = backendRule.backend.store()

    private fun openMessages(email: String): Pair<ActivityController<MainActivity>, MessagesFragment> {
        storeLoggedInUser(email)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<AHBottomNavigation>(R.id.bottomNavigation).currentItem = 1
        // The tab switch adds the fragment, which may happen after the click returns, so the wait
        // covers both the fragment and its view.
        waitUntil { controller.get().supportFragmentManager.fragments.any { it is MessagesFragment && it.view != null } }
        // single() fails the test if more than one MessagesFragment is present.
        val fragment = controller.get().supportFragmentManager.fragments.filterIsInstance<MessagesFragment>().single()
        // While progressMessages is visible the first page is still loading; waiting for it to go
        // makes itemCount meaningful.
        waitUntil { fragment.view!!.findViewById<View>(R.id.progressMessages).visibility != View.VISIBLE }
        return controller to fragment
    }

    private fun list(fragment: MessagesFragment) =
        fragment.requireView().findViewById<UltimateRecyclerView>(R.id.recyclerViewMessages).mRecyclerView

    private fun row(fragment: MessagesFragment, position: Int): MessageItemCommonBinder {
        // A holder exists only for a position that has been laid out, so callers scroll to the
        // position first when it may be off screen.
        waitUntil { list(fragment).findViewHolderForAdapterPosition(position) != null }
        return list(fragment).findViewHolderForAdapterPosition(position) as MessageItemCommonBinder
    }

    private fun messagesBadge(activity: MainActivity) =
        (activity.findViewById<AHBottomNavigation>(R.id.bottomNavigation).getViewAtPosition(1) as ViewGroup).getChildAt(1) as TextView

    @Test
    fun aRowPerConversationShowsLastMessageAndUnreadAndOpensTheChatThatMarksItRead() {
        val anna = store.byEmail("anna@example.com")
        val max = store.byEmail("max@example.com")
        val (controller, fragment) = openMessages("anna@example.com")
        val activity = controller.get()
        // Anna's seeded data holds a single conversation, the one with Max.
        assertEquals(1, fragment.messagesAdapter.itemCount)
        var row = row(fragment, 0)
        assertEquals("Max", row.userText!!.text.toString())
        // The last message in the conversation is Anna's own, so it is shown with the "You: "
        // prefix.
        assertEquals("You: Hi Max, sounds great!", row.lastMessage!!.text.toString())
        assertEquals(View.VISIBLE, row.imageNotification!!.visibility)
        await { messagesBadge(activity).visibility == View.VISIBLE && messagesBadge(activity).text.toString() == "1" }

        row.itemView.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        assertEquals(max.id, (intent.getSerializableExtra(ChatActivity.REMOTE_PARTICIPANT) as MessageUser).id)
        // MainActivity is paused and stopped as when a chat covers it, and restarted once the chat
        // closes. After that, the badge is expected to disappear and the row's unread count to
        // reach 0.
        controller.pause().stop()
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
        // Opening the chat has to mark every message sent to Anna as viewed in the store.
        waitUntil { synchronized(store) { store.messages.filter { it.receiverId == anna.id }.all { it.viewed } } }
        chat.pause().stop().destroy()
        controller.restart().resume()
        await { messagesBadge(activity).visibility == View.GONE }
        waitUntil { fragment.messagesAdapter.itemCount == 1 && fragment.messagesAdapter.getItemAtPosition(0).unread_messages_count == 0 }
        row = row(fragment, 0)
        // INVISIBLE rather than GONE, so the marker still takes its space in the row.
        assertEquals(View.INVISIBLE, row.imageNotification!!.visibility)
    }

    @Test
    fun moreConversationsThanAPageFillInOnScrollAndALiveMessageUpdatesItsRow() {
        val anna = store.byEmail("anna@example.com")
        val max = store.byEmail("max@example.com")
        synchronized(store) {
            // Eleven new accounts each write to Anna once. Together with Max that makes 12
            // conversations, more than the first page of 10. Each new id is one above the current
            // highest key, so it never clashes with a seeded user.
            repeat(11) { i ->
                val a = Store.Account()
                a.id = store.users.keys.maxOrNull()!! + 1
                a.name = "Writer$i"; a.email = "writer$i@example.com"; a.token = "token-writer$i"; a.photo = max.photo
                a.gender = "m"; a.birthday = "01-01-1990"
                store.users[a.id] = a
                store.addMessage(a.id, anna.id, "Hello $i")
            }
        }
        val (_, fragment) = openMessages("anna@example.com")
        // The first page holds 10 of the 12 conversations.
        assertEquals(10, fragment.messagesAdapter.itemCount)
        val list = list(fragment)
        // At most three rounds of scrolling to the end. Each round advances the looper 600 ms and
        // gives the next page up to 2 s, and a timeout is ignored so later rounds still run.
        repeat(3) {
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            runCatching { waitUntil(2000) { fragment.messagesAdapter.itemCount > 10 } }
        }
        val names = (0 until fragment.messagesAdapter.itemCount).map {
            // Each conversation has two participants; the name taken is the one that isn't Anna.
            fragment.messagesAdapter.getItemAtPosition(it).let { c -> if (c.user1?.id == anna.id) c.user2!!.name!! else c.user1!!.name!! }
        }
        // Both lists are sorted because row order is not asserted, only that each of the 12
        // partners appears exactly once.
        assertEquals((listOf("Max") + (0..10).map { "Writer$it" }).sorted(), names.sorted())

        // The test waits on Anna's socket room before the message is added, so the message is sent
        // after the room is in place.
        waitForSocketRoom(backendRule.backend, anna.id)
        val maxAt = names.indexOf("Max")
        store.addMessage(max.id, anna.id, "Are you there?")
        // Max's row already had one unread message, so the new one brings it to 2.
        waitUntil { fragment.messagesAdapter.getItemAtPosition(maxAt).unread_messages_count == 2 }
        list.scrollToPosition(maxAt)
        assertEquals(View.VISIBLE, row(fragment, maxAt).imageNotification!!.visibility)
    }
}
