package com.belberia.adamdateseve

import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.belberia.adamdateseve.backend.Store
import com.belberia.adamdateseve.model.MatchedUser
import com.belberia.adamdateseve.search.SearchFragment
import com.belberia.adamdateseve.search.adapter.SearchItemCommonBinder
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.time.Duration
import java.util.Locale

/** The host's geocoder: "Berlin Mitte" is found, any other name is not. */
@Implements(Geocoder::class)
class BerlinGeocoder {
    /**
     * The max argument is ignored, and the match is exact and case-sensitive, so any other
     * spelling gives an empty list; the single result sits at 52.52, 13.405.
     */
    @Implementation
    fun getFromLocationName(name: String, max: Int): List<Address> =
        if (name != "Berlin Mitte") emptyList()
        else listOf(Address(Locale.GERMANY).apply { latitude = 52.52; longitude = 13.405 })
}

/**
 * The shadow list applies BerlinGeocoder to every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BerlinGeocoder::class])
class SearchTest {
    /**
     * Before each test the rule clears Room's static instance, the billing client and the tables,
     * then starts the backend; after the test it stops the backend.
     */
    @get:Rule val backendRule = BackendRule()

    /**
     * A getter and not a stored value, because backend is lateinit and is set only when the rule's
     * before runs.
     */
    private val store get() = backendRule.backend.store()

    /** Adds women near Berlin Mitte, each with Anna's photo. */
    private fun addWomenInBerlin(count: Int) = synchronized(store) {
        val photo = store.byEmail("anna@example.com").photo
        repeat(count) { i ->
            val a = Store.Account()
            // The maximum is taken again after each insert, so the new ids are consecutive and
            // clash with no seeded id; !! throws if the store has no users.
            a.id = store.users.keys.maxOrNull()!! + 1
            a.name = "Woman$i"; a.email = "w$i@example.com"; a.token = "token-w$i"; a.photo = photo
            // The birthday uses the dd-MM-yyyy form that age parses; i % 10 picks the last year
            // digit, so i = 12 gives 01-02-1992.
            a.gender = "f"; a.interestedIn = "m"; a.birthday = "01-02-199${i % 10}"
            // Each woman is 0.001 degrees of latitude, about 111 m, further north; even i = 16
            // (52.516, 13.4) stays within a few km of the geocoded point.
            a.latitude = 52.5 + i * 0.001; a.longitude = 13.4
            // The write happens under the store's monitor, as does every other change these tests
            // make to the store.
            store.users[a.id] = a
        }
    }

    /**
     * The user must be in Room before the activity starts. single() throws unless exactly one
     * SearchFragment is attached.
     */
    private fun openSearch(): Pair<MainActivity, SearchFragment> {
        storeLoggedInUser("max@example.com")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().single()
        waitUntil { fragment.view!!.findViewById<View>(R.id.progressSearch).visibility != View.VISIBLE }
        return activity to fragment
    }

    /**
     * Fills every field on each call, so fields left over from an earlier search never leak into
     * this one.
     */
    private fun search(fragment: SearchFragment, address: String, radius: Int, women: Boolean, passion: String) {
        val v = fragment.requireView()
        v.findViewById<TextView>(R.id.textSearch).performClick()
        v.findViewById<AutoCompleteTextView>(R.id.autocompleteTextView_location).setText(address)
        // The radius is the SeekBar's progress itself: 50 is shown as "Radius: 50 km".
        v.findViewById<SeekBar>(R.id.seekbar_radius).progress = radius
        v.findViewById<RadioButton>(if (women) R.id.radioBtnInterestedInWomen else R.id.radioBtnInterestedInMen).isChecked = true
        v.findViewById<EditText>(R.id.editTextPassionFor).setText(passion)
        // The wait below compares by reference, so any new value posted to matchedUsers counts as
        // this search's answer.
        val before = fragment.viewModel.matchedUsers.value
        v.findViewById<Button>(R.id.button_search).performClick()
        // The answer to this search, not an earlier one (an empty or unknown address sends nothing).
        waitUntil { (address != "Berlin Mitte" || fragment.viewModel.matchedUsers.value !== before) &&
            v.findViewById<View>(R.id.progressSearch).visibility != View.VISIBLE }
    }

    /**
     * Names in adapter order; !! fails on a missing item or a null name.
     */
    private fun listed(fragment: SearchFragment) =
        (0 until fragment.searchAdapter.itemCount).map { fragment.searchAdapter.getItem(it)!!.name!! }

    /** Scrolls to the last row until the list stops growing. */
    private fun scrollToEnd(fragment: SearchFragment) {
        // mRecyclerView is the RecyclerView inside UltimateRecyclerView, and it is the one that
        // gets scrolled.
        val list = fragment.requireView().findViewById<UltimateRecyclerView>(R.id.recyclerViewSearch).mRecyclerView
        // Allows at most five pages to be added. If the list grows five times in a row, the helper
        // fails.
        repeat(5) {
            val before = fragment.searchAdapter.itemCount
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            // Moves the clock 600 ms past the screen's short delay, so that a load-more it
            // scheduled gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            // waitUntil throws on timeout, and runCatching turns that into a failure, so a list
            // that does not grow ends the loop after 3 s.
            val grew = runCatching { waitUntil(3000) { fragment.searchAdapter.itemCount > before } }.isSuccess
            if (!grew) return
        }
        throw AssertionError("the list keeps growing")
    }

    /**
     * Counts whole years only, so the day before a birthday gives one year less, just as the row
     * should show.
     */
    private fun age(email: String) =
        Period.between(LocalDate.parse(store.byEmail(email).birthday, DateTimeFormatter.ofPattern("dd-MM-yyyy")), LocalDate.now()).years

    @Test
    fun searchingWomenWithin50KmListsThemPageByPageAndATapOpensDetails() {
        // Twelve women against a page size of ten.
        addWomenInBerlin(9) // with Anna, Bella and Clara: 12 women within 50 km, two pages
        val (activity, fragment) = openSearch()
        search(fragment, "Berlin Mitte", 50, women = true, passion = "")
        val v = fragment.requireView()
        assertEquals("Radius: 50 km", v.findViewById<TextView>(R.id.text_radius).text.toString())
        // Only the first page is loaded before any scrolling.
        assertEquals(10, fragment.searchAdapter.itemCount)
        scrollToEnd(fragment)
        // Sorted on both sides, because the test does not assert the order of the rows.
        assertEquals((listOf("Anna", "Bella", "Clara") + (0..8).map { "Woman$it" }).sorted(), listed(fragment).sorted())

        val list = v.findViewById<UltimateRecyclerView>(R.id.recyclerViewSearch).mRecyclerView
        // Anna's row has to be laid out, or findViewHolderForAdapterPosition returns null and the
        // cast fails.
        list.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idle()
        val annaAt = listed(fragment).indexOf("Anna")
        list.scrollToPosition(annaAt)
        shadowOf(Looper.getMainLooper()).idle()
        val row = list.findViewHolderForAdapterPosition(annaAt) as SearchItemCommonBinder
        assertEquals("Anna", row.userName!!.text.toString())
        assertEquals(age("anna@example.com").toString(), row.age!!.text.toString())
        // Waits for the loaded photo to replace the no_photo placeholder.
        waitUntil { shadowOf(row.userImage!!.drawable).createdFromResId != R.drawable.no_photo }

        row.itemView.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(UserDetailsActivity::class.java.name, started.component!!.className)
        // The details screen gets the MatchedUser as a serializable extra, and its id must match
        // the one in the store.
        assertEquals(store.byEmail("anna@example.com").id,
            (started.getSerializableExtra(UserDetailsActivity.REMOTE_PARTICIPANT) as MatchedUser).id)

        // A row bound to a user without a photo before the earlier user's photo came keeps the
        // placeholder; a second row of that earlier user tells when its photo is in.
        val anna = fragment.searchAdapter.getItem(annaAt)!!
        // Differs from Anna only by the query suffix, so its photo is a separate image request.
        val earlier = anna.copy(photo = anna.photo + "?late")
        // A second holder inflated without being attached to the list (false), so it is bound by
        // hand.
        val other = fragment.searchAdapter.newViewHolder(LayoutInflater.from(activity).inflate(SearchItemCommonBinder.layout, list, false))
        fragment.searchAdapter.withBindHolder(row, earlier, annaAt)
        // The row is rebound to a user without a photo before the first request has finished.
        fragment.searchAdapter.withBindHolder(row, earlier.copy(photo = null), annaAt)
        fragment.searchAdapter.withBindHolder(other, earlier, 0)
        // The second holder asks for the same photo, so its image arriving shows that the load has
        // finished.
        waitUntil { shadowOf(other.userImage!!.drawable).createdFromResId != R.drawable.no_photo }
        // Lets any late delivery to the first row run before the check.
        settle()
        assertEquals(R.drawable.no_photo, shadowOf(row.userImage!!.drawable).createdFromResId)
    }

    /**
     * Reuses one fragment across four searches, so each step starts from the state the previous
     * one left behind.
     */
    @Test
    fun passionNarrowsByDescriptionUnknownAddressKeepsResultsNothingFoundShowsEmptyTextAndEmptyAddressToasts() {
        val (_, fragment) = openSearch()
        val v = fragment.requireView()
        search(fragment, "Berlin Mitte", 50, women = true, passion = "hiking")
        // Among the women, only Anna and Clara match "hiking".
        assertEquals(listOf("Anna", "Clara"), listed(fragment).sorted())
        assertNotEquals(View.VISIBLE, v.findViewById<View>(R.id.textViewEmpty).visibility)

        // An address the geocoder does not know keeps the results.
        search(fragment, "Atlantis", 50, women = true, passion = "")
        // search does not wait for an answer unless the address is "Berlin Mitte", so the toast is
        // the only sign of the refused address.
        assertEquals(activityString(R.string.search_add_valid_address), waitForToast())
        assertEquals(listOf("Anna", "Clara"), listed(fragment).sorted())
        // Clears the latest toast, so the next waitForToast cannot return this text again.
        ShadowToast.reset()

        search(fragment, "Berlin Mitte", 50, women = true, passion = "no such passion")
        // Zero rows must come with the visible empty text.
        assertEquals(0, fragment.searchAdapter.itemCount)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.textViewEmpty).visibility)

        search(fragment, "", 50, women = true, passion = "")
        // An empty address shows a different toast from an unknown one.
        assertEquals(activityString(R.string.search_location_empty), waitForToast())
    }

    @Test
    fun loadMoreAfterASecondSearchAndAtAnExactMultipleOfThePageAddsEveryoneOnce() {
        // Twenty women fill exactly two pages of ten, so a third request finds nothing.
        addWomenInBerlin(17) // with Anna, Bella and Clara: 20 women, exactly two pages
        val (activity, fragment) = openSearch()
        // This leaves the paging state after a last page that was short, ahead of the full
        // searches.
        search(fragment, "Berlin Mitte", 50, women = true, passion = "hiking") // one short page
        assertEquals(2, fragment.searchAdapter.itemCount)
        fun searchListsEveryoneOnce() {
            search(fragment, "Berlin Mitte", 50, women = true, passion = "")
            scrollToEnd(fragment)
            val names = listed(fragment)
            assertEquals(20, names.size)
            // The set size catches a page that was added twice.
            assertEquals(20, names.toSet().size)
        }
        // The second run starts from a list that had already reached its end.
        repeat(2) { searchListsEveryoneOnce() }

        // The fragment's view is made again (detached, then attached): still each user once.
        val before = fragment.viewModel.matchedUsers.value
        // Detaching and then attaching destroys and recreates the fragment's view while keeping
        // the same fragment and viewModel.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        // Waits for the new view to post a new value, so the check below sees the reload.
        waitUntil { fragment.viewModel.matchedUsers.value !== before }
        searchListsEveryoneOnce()

        // Leaving the tab within half a second of reaching the end of a list asks for no page.
        search(fragment, "Berlin Mitte", 50, women = true, passion = "")
        val list = fragment.requireView().findViewById<UltimateRecyclerView>(R.id.recyclerViewSearch).mRecyclerView
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idle()
        // The tab changes before the clock moves past the half-second delay, so any load-more
        // scheduled by the scroll would fall due with the view already gone.
        activity.findViewById<AHBottomNavigation>(R.id.bottomNavigation).currentItem = 1
        settle()
        // A null view shows that the search fragment's view is gone after the tab change.
        assertEquals(null, fragment.view)
    }

    /**
     * Reads the string from the application's resources, the same ones the toasts use.
     */
    private fun activityString(id: Int) = org.robolectric.RuntimeEnvironment.getApplication().getString(id)
}
