/*
 * Robolectric tests of the views tab in MainActivity, which lists the users who opened the
 * logged-in user's details. Views are made either by calling the details endpoint as another
 * account, through an API built from the app's NetworkModule providers, or by adding Store.Event
 * rows directly. The tab is then opened and its UltimateRecyclerView, the bottom bar badge and the
 * ViewsFragment's view model are checked. The first test covers order, marking views as seen,
 * refreshing after a notification and opening details. The second covers paging, the retry of a
 * failed page, and the empty state.
 */
package com.belberia.adamdateseve

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.belberia.adamdateseve.backend.Store
import com.belberia.adamdateseve.commons.events.NotificationReceivedEvent
import com.belberia.adamdateseve.db.BonanzaDatabase
import com.belberia.adamdateseve.injection.NetworkModule
import com.belberia.adamdateseve.likes.ViewsFragment
import com.belberia.adamdateseve.model.MessageUser
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    @get:Rule val backendRule = BackendRule()

    private val store get() = backendRule.backend.store()
    private val api = NetworkModule.provideApi(NetworkModule.providesRetrofit(NetworkModule.providesOkHttpClient()))

    private fun login(email: String) = storeLoggedInUser(email)

    /** The viewer opens the user's details at the stand-in, as UserDetailsActivity does. */
    private fun viewedBy(email: String, userId: Int) {
        // The viewer logs in with the password "password" to get a token, then requests the user's
        // details with it. blockingFirst makes both calls finish, so the view exists before the
        // tab loads.
        api.userDetails(userId, api.handleEmailLogin(email, "password").blockingFirst().token).blockingFirst()
    }


    private fun openViewsTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Index 2 of the bottom bar is the views tab, and settle() lets its fragment come up
        // before the caller reads it.
        main.findViewById<AHBottomNavigation>(R.id.bottomNavigation).currentItem = 2
        settle()
        return main
    }

    private fun list(main: MainActivity) = main.findViewById<UltimateRecyclerView>(R.id.recyclerViewViews)

    /**
     * A RecyclerView binds only rows near the visible area, so each position is scrolled to and
     * settled first; otherwise findViewHolderForAdapterPosition can give null.
     */
    private fun names(main: MainActivity): List<String> {
        val rv = list(main).mRecyclerView
        return (0 until list(main).getAdapter()!!.itemCount).map { i ->
            rv.scrollToPosition(i); settle()
            rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.textSenderUser).text.toString()
        }
    }

    /**
     * Reads the badge TextView, the second child of the views tab's item view. With the bar used
     * in these tests, an empty string means no badge.
     */
    private fun badge(main: MainActivity) =
        ((main.findViewById<AHBottomNavigation>(R.id.bottomNavigation).getViewAtPosition(2) as ViewGroup).getChildAt(1) as TextView).text.toString()

    @Test
    fun viewersShowNewestFirstAreMarkedViewedRefreshOnNotificationAndOpenDetails() {
        val anna = store.byEmail("anna@example.com")
        login(anna.email)
        viewedBy("max@example.com", anna.id)
        viewedBy("tom@example.com", anna.id)

        val main = openViewsTab()
        waitUntil { list(main).getAdapter()?.itemCount == 2 }
        // The later viewer is listed first.
        assertEquals(listOf("Tom", "Max"), names(main))
        val photo = list(main).mRecyclerView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.imageUserSender)
        // The row photo counts as loaded once its drawable is a bitmap.
        waitUntil { photo.drawable is BitmapDrawable }
        assertTrue(list(main).emptyView == null || list(main).emptyView.visibility != View.VISIBLE)
        // setviewsviewed, then the badge drops to the two unviewed likes.
        waitUntil { synchronized(store) { store.views.all { it.viewed } } }
        waitUntil { settle(); badge(main) == "2" }

        val refresh = main.findViewById<TextView>(R.id.textRefresh)
        // The refresh prompt stays hidden until a views notification arrives.
        assertEquals(View.INVISIBLE, refresh.visibility)
        viewedBy("clara@example.com", anna.id)
        // The third view exists only at the backend. The list learns of it only through this
        // event, which shows the prompt; the click then reloads.
        EventBus.getDefault().post(NotificationReceivedEvent("views", 1))
        settle()
        assertEquals(View.VISIBLE, refresh.visibility)
        refresh.performClick()
        waitUntil { list(main).getAdapter()?.itemCount == 3 }
        assertEquals(listOf("Clara", "Tom", "Max"), names(main))
        assertEquals(View.INVISIBLE, refresh.visibility)

        // After the refresh, position 1 holds the second-newest viewer, whose id the details
        // intent must carry.
        list(main).mRecyclerView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val details = shadowOf(main).nextStartedActivity
        assertEquals(UserDetailsActivity::class.java.name, details.component!!.className)
        val user = details.getSerializableExtra(UserDetailsActivity.REMOTE_PARTICIPANT) as MessageUser
        assertEquals(store.byEmail("tom@example.com").id, user.id)
    }

    @Test
    fun loadMoreFetchesTheNextPageUntilAShortOneAndNoViewsShowTheEmptyText() {
        val lena = store.byEmail("lena@example.com")
        val tom = store.byEmail("tom@example.com")
        // PER_PAGE + 1 views fill the first page and leave one for the second. Load more therefore
        // runs once, and the short second page turns it off.
        synchronized(store) {
            repeat(Store.PER_PAGE + 1) { i ->
                store.views.add(Store.Event().apply { id = 100 + i; senderId = tom.id; receiverId = lena.id })
            }
        }
        login(lena.email)
        val main = openViewsTab()
        waitUntil { list(main).getAdapter()?.itemCount == Store.PER_PAGE }
        assertTrue(list(main).isLoadMoreEnabled)
        val rv = list(main).mRecyclerView
        // Scrolling to the last row triggers load more. This is repeated inside the condition
        // until the one extra row is in.
        waitUntil { rv.scrollToPosition(rv.adapter!!.itemCount - 1); settle(); list(main).getAdapter()!!.itemCount == Store.PER_PAGE + 1 }
        assertFalse(list(main).isLoadMoreEnabled)

        // A page that fails (here page 3) is asked for again by the next call.
        val viewModel = main.supportFragmentManager.fragments.filterIsInstance<ViewsFragment>().single().viewModel
        val token = lena.token
        // The token is swapped under the store lock, so the next request is refused and views
        // becomes null. Restoring the token lets the following call succeed.
        synchronized(store) { lena.token = "refused" }
        viewModel.loadUserViews()
        waitUntil { viewModel.views.value == null }
        synchronized(store) { lena.token = token }
        viewModel.loadUserViews()
        waitUntil { viewModel.views.value != null }
        // Two pages had loaded before the failure, so the retried page is 3, not 4.
        assertEquals(3, viewModel.views.value!!.current_page)

        // Max has no views: the list shows the empty text.
        login("max@example.com")
        val empty = openViewsTab()
        // The empty view can be null before loading ends, hence the safe call; it shows only when
        // no rows come back.
        waitUntil { list(empty).emptyView?.visibility == View.VISIBLE }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.general_no_views),
            list(empty).emptyView.findViewById<TextView>(R.id.text_empty_view).text.toString())
    }
}
