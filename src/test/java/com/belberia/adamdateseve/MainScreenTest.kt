/*
 * Checks MainActivity's bottom bar, its badge counts, the trial toast and notification channel,
 * live Socket.IO events, Firebase push handling and the logout on an unauthorized event, all
 * against the in-process backend from BackendRule. Tests write their data into the store under its
 * monitor before starting the activity. Each started ActivityController goes into controllers, so
 * tearDown can pause, stop and destroy it and also unregister the Catcher from the default
 * EventBus. Badges are read directly from the AHBottomNavigation item views. Push results are read
 * back through the notification count DAO on a separate joined thread.
 */
package com.belberia.adamdateseve

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.belberia.adamdateseve.backend.Store
import com.belberia.adamdateseve.commons.events.LiveMessageReceivedEvent
import com.belberia.adamdateseve.commons.events.MessageReceivedEvent
import com.belberia.adamdateseve.commons.events.UnauthorizedEvent
import com.belberia.adamdateseve.db.BonanzaDatabase
import com.belberia.adamdateseve.injection.NetworkModule
import com.belberia.adamdateseve.likes.ViewsFragment
import com.belberia.adamdateseve.messages.MessagesFragment
import com.belberia.adamdateseve.messaging.MyFirebaseMessagingService
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.search.SearchFragment
import com.belberia.adamdateseve.settings.SettingsFragment
import com.google.firebase.messaging.RemoteMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.LocalDateTime
import java.util.Collections
import kotlin.concurrent.thread

/** Jobs 6, 7 and 16: the main screen, its live counts over Socket.IO and push messages. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val backendRule = BackendRule()
    /**
     * This is a getter, so each use reads the store of the backend the rule holds at that moment.
     */
    private val store get() = backendRule.backend.store()
    private val controllers = mutableListOf<ActivityController<*>>()
    private val db get() = BonanzaDatabase.getInstance(RuntimeEnvironment.getApplication())!!

    /** Catches the events the screens post. */
    class Catcher {
        /**
         * The list is synchronized because the test thread reads it while subscribers add to it on
         * whatever thread posted the event.
         */
        val events: MutableList<Any> = Collections.synchronizedList(mutableListOf())
        @Subscribe fun on(e: LiveMessageReceivedEvent) { events.add(e) }
        @Subscribe fun on(e: MessageReceivedEvent) { events.add(e) }
    }
    private val catcher = Catcher()

    @After fun tearDown() {
        EventBus.getDefault().unregister(catcher)
        // runCatching lets teardown move past a controller whose activity a test has already
        // finished or destroyed.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
    }

    private fun login(email: String): User = storeLoggedInUser(email)

    private fun startMain(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).also { controllers.add(it) }.setup().get()

    private fun badge(activity: MainActivity, tab: Int): String? {
        // Child 1 of the item's FrameLayout is the badge TextView; a badge that isn't visible is
        // returned as null.
        val text = (activity.findViewById<AHBottomNavigation>(R.id.bottomNavigation).getViewAtPosition(tab) as FrameLayout).getChildAt(1) as TextView
        return if (text.visibility == View.VISIBLE) text.text.toString() else null
    }

    /**
     * Like the other store writes in these tests, this one is made while holding the store's
     * monitor.
     */
    private fun view(senderId: Int, receiverId: Int) = synchronized(store) {
        store.views.add(Store.Event().also { it.senderId = senderId; it.receiverId = receiverId })
    }

    /**
     * A new client is built on each read. Tests call it from their own threads, passing another
     * account's token to act as that user.
     */
    private val api get() = NetworkModule.provideApi(NetworkModule.providesRetrofit(NetworkModule.providesOkHttpClient()))

    @Test
    fun mainScreenShowsTabsBadgesTrialToastAndChannel() {
        // User 6 is tom, as asserted later. Two messages from different senders make the messages
        // badge read 2, and one like plus the two views below make tab 2 read 3.
        synchronized(store) { store.addMessage(1, 6, "hi"); store.addMessage(2, 6, "hey"); store.addLike(3, 6) }
        view(1, 6); view(2, 6)
        login("tom@example.com")
        // The expiry is three days and one hour away, so a count of whole days stays at 3 while
        // the test runs; with exactly three days it would drop to 2.
        synchronized(store) { store.byEmail("tom@example.com").subscriptionEnds = LocalDateTime.now().plusDays(3).plusHours(1) }
        val activity = startMain()
        await { badge(activity, 1) == "2" && badge(activity, 2) == "3" }
        assertEquals("TRIAL ends in 3 days", waitForToast())

        val bar = activity.findViewById<AHBottomNavigation>(R.id.bottomNavigation)
        assertEquals(listOf("Search", "Messages", "Views", "Settings"), (0 until 4).map { bar.getItem(it).title })
        val opened = listOf(SearchFragment::class, MessagesFragment::class, ViewsFragment::class, SettingsFragment::class)
        // The tabs are walked from 3 down to 0, so each step changes the selection and Search is
        // the last tab checked.
        for (i in 3 downTo 0) {
            bar.currentItem = i
            await { activity.supportFragmentManager.findFragmentById(R.id.content_layout)?.javaClass == opened[i].java }
        }
        val manager = activity.getSystemService(NotificationManager::class.java)
        assertTrue(manager.getNotificationChannel(activity.getString(R.string.default_notification_channel_id)) != null)
    }

    @Test
    fun liveMessagesAndViewsRaiseTheBadges() {
        val tom = login("tom@example.com")
        val anna = store.byEmail("anna@example.com")
        EventBus.getDefault().register(catcher)
        val activity = startMain()
        await { activity.socket?.connected() == true }
        // the subscribe-to-channel emit follows the connect: wait until a message reaches this user
        await(15000) {
            // Each pass with no event yet sends another message from anna to 6 and sleeps 300 ms.
            // A message that went out before the subscription was in place is then followed by one
            // sent after it, and 15 s caps the retries.
            if (catcher.events.isEmpty()) { store.addMessage(anna.id, 6, "live"); Thread.sleep(300) }
            catcher.events.isNotEmpty()
        }
        val event = catcher.events.first() as LiveMessageReceivedEvent
        assertEquals(6, event.receiver_id)
        // The loop may have sent more than one message before the first event came: the badge
        // ends on the newest event, the user's whole unread count.
        val unread = { synchronized(store) { store.messages.count { it.receiverId == 6 && !it.viewed } }.toString() }
        await { badge(activity, 1) == unread() }
        // The blocking request runs on its own thread and is joined, which keeps it off the test
        // thread.
        thread { api.createMessage(6, "from max", 0, store.byEmail("max@example.com").token).blockingFirst() }.join()
        await { badge(activity, 1) == unread() }

        // Anna fetching user 6's details counts as a view. No views were seeded in this test, so
        // the views badge becomes 1.
        thread { api.userDetails(6, anna.token).blockingFirst() }.join()
        await { badge(activity, 2) == "1" }
        assertEquals(6, tom.userId.toInt())

        // The user loaded again: its new connection replaces the first one.
        val first = activity.socket!!
        // Reloading the user makes the activity open a new socket, and the old socket has to end
        // up disconnected.
        activity.userViewModel.getUser()
        await { activity.socket !== first && activity.socket?.connected() == true }
        await { !first.connected() }
    }

    @Test
    fun pushMessagesStoreCountsAndMoveBadges() {
        login("tom@example.com")
        EventBus.getDefault().register(catcher)
        val activity = startMain()
        await { activity.userViewModel.user.value != null }
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        fun push(vararg data: Pair<String, String>) = service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf(*data)).build())
        // The DAO is read on a separate thread that is joined before the map of type to count is
        // returned.
        fun stored(): Map<String, Int> { var all: Map<String, Int> = emptyMap(); thread { all = db.notificationCountDao().all().associate { it.type to it.count } }.join(); return all }

        push("type" to "likes", "count" to "4")
        // A likes push both stores its count and sets the views badge to that count, here 4.
        await { stored()["likes"] == 4 && badge(activity, 2) == "4" }
        push("type" to "messages", "count" to "2", "sender_id" to "1")
        await { catcher.events.any { it is MessageReceivedEvent && it.senderId == 1 } && stored()["messages"] == 2 }
        // A second likes push replaces the stored 4 with 5 instead of adding to it.
        push("type" to "likes", "count" to "5")
        await { stored()["likes"] == 5 }
        // The assertion below expects that neither an unknown type nor a push without a type
        // leaves a row.
        push("type" to "other", "count" to "9")
        push("count" to "3") // no type, as in a plain notification
        assertEquals(mapOf("likes" to 5, "messages" to 2), stored())

        val prefs = activity.getSharedPreferences("bonanza_prefs", Context.MODE_PRIVATE)
        // The flag is cleared first, so the assertion shows that onNewToken itself set it back to
        // true.
        prefs.edit().putBoolean("send_token_to_backend", false).commit()
        service.onNewToken("new-token")
        assertTrue(prefs.getBoolean("send_token_to_backend", false))
    }

    @Test
    fun unauthorizedEventDeletesTheUserAndReturnsToLogin() {
        login("tom@example.com")
        val activity = startMain()
        await { activity.userViewModel.user.value != null }
        // The event is posted from the test thread, and the activity's subscriber ends the
        // session.
        EventBus.getDefault().post(UnauthorizedEvent())
        await { activity.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(storedUser())
    }
}
