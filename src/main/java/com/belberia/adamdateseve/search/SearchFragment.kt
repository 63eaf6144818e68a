/*
 * Shows a paged, shuffled list of matched users near a chosen location, with a sliding panel for
 * the search options: location text, men or women, radius and passion text. When the view is
 * created, the options are copied from SearchOptionsHolder into the widgets. They are written back
 * only after a typed address geocodes successfully. Each request reads the widgets and
 * searchLocation and calls SearchViewModel.loadMatches; the observed matchedUsers LiveData then
 * feeds displayMatchedUsers, which appends each page to SearchAdapter and turns off load-more on
 * the last page. A new search resets the view model page to 1 and clears the adapter before
 * loading, while scrolling to the end loads the next page after a short delay.
 */
package com.belberia.adamdateseve.search

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration

import com.mancj.slideup.SlideUp
import com.mancj.slideup.SlideUpBuilder
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView
import com.marshalchen.ultimaterecyclerview.layoutmanagers.ScrollSmoothLineaerLayoutManager
import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.UserDetailsActivity
import com.belberia.adamdateseve.model.BaseUser
import com.belberia.adamdateseve.model.MatchedUser
import com.belberia.adamdateseve.model.PaginatedResponse
import com.belberia.adamdateseve.search.adapter.SearchAdapter
import com.belberia.adamdateseve.search.adapter.UserClickListener
import com.belberia.adamdateseve.search.utils.SearchOptionsHolder
import com.belberia.adamdateseve.viewmodel.SearchViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory

import java.io.IOException
import java.util.Collections
import java.util.Locale

/**
 * Every method here reaches widgets through requireView(), which throws when there is no view, so
 * each must run only between onViewCreated and view destruction; the delayed load-more callback
 * checks view for that reason.
 */
class SearchFragment : Fragment() {
    lateinit var searchAdapter: SearchAdapter
    lateinit var viewModel: SearchViewModel
    /**
     * Null until initSlideUpPanel builds it; the label and dim click handlers reach it with safe
     * calls.
     */
    var slideUp: SlideUp? = null
    /**
     * Coordinates for the next request, of which only latitude and longitude are read. It is set
     * from a geocoded address, from stored coordinates in preloadSearchViewValues, or from stored
     * coordinates by the fallback in loadData.
     */
    var searchLocation: Address? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The order matters: initRecyclerView creates searchAdapter, which displayMatchedUsers
        // needs. The widgets are filled by preloadSearchViewValues before the observers, bound to
        // viewLifecycleOwner, first deliver once the view reaches the started state and call
        // loadData.
        initRecyclerView()
        initViewListeners()
        initSlideUpPanel()
        assignDataListener()
        preloadSearchViewValues()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Geocodes the typed address to at most one match and, on success, saves the options and
     * starts a fresh first-page search. An empty string does nothing and no match shows a toast.
     * An IOException from the geocoder is only printed, so the old results and searchLocation stay
     * as they were.
     */
    internal fun clickedSaveLocationButton(stringAddress: String) {
        val geocoder = Geocoder(requireActivity(), Locale.getDefault())
        try {
            if(!TextUtils.isEmpty(stringAddress)) {
                val locations = geocoder.getFromLocationName(stringAddress, 1)
                if (locations != null && locations.size > 0) {
                    val address = locations[0]
                    searchLocation = address
                    // Runs after searchLocation is assigned, so the new coordinates are stored
                    // along with the other options.
                    saveSearchOptions()
                    // The page counter (before the request goes out), load-more and the list are
                    // reset so that the new search starts over rather than appending to the old results.
                    viewModel.page = 1
                    requireView().findViewById<UltimateRecyclerView>(R.id.recyclerViewSearch).reenableLoadmore()
                    searchAdapter.removeAll()
                    loadData()
                } else {
                    Toast.makeText(requireActivity(), R.string.search_add_valid_address, Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Copies the current widget state into SearchOptionsHolder: "m" when the men radio is checked
     * and "f" otherwise, the seek bar value as the radius, and the coordinates narrowed to Float.
     * The address saved is the field's text, not the geocoder's. Coordinates are written only when
     * searchLocation is set, so a null location leaves the stored ones untouched.
     */
    fun saveSearchOptions() {
        SearchOptionsHolder.setAddress(requireView().findViewById<AutoCompleteTextView>(R.id.autocompleteTextView_location).text.toString())
        searchLocation?.let {
            SearchOptionsHolder.setLatitude(it.latitude.toFloat())
            SearchOptionsHolder.setLongitude(it.longitude.toFloat())
        }
        SearchOptionsHolder.setInterestedIn(if (requireView().findViewById<RadioButton>(R.id.radioBtnInterestedInMen).isChecked) "m" else "f")
        SearchOptionsHolder.setRadius(requireView().findViewById<AppCompatSeekBar>(R.id.seekbar_radius).progress)
        SearchOptionsHolder.setPassionFor(requireView().findViewById<EditText>(R.id.editTextPassionFor).text.toString())
    }

    /**
     * Sets up the results list with an empty view carrying the no-results text, a load-more
     * footer, dividers along the vertical layout, and a click listener that opens user details.
     */
    fun initRecyclerView() {
        requireView().findViewById<UltimateRecyclerView>(R.id.recyclerViewSearch).setHasFixedSize(false)
        searchAdapter = SearchAdapter(requireContext())
        searchAdapter.setEmptyViewOnInitPolicy(UltimateRecyclerView.EMPTY_CLEAR_ALL)

        val mLayoutManager = ScrollSmoothLineaerLayoutManager(activity?.applicationContext, LinearLayout.VERTICAL, false, 300)
        requireView().findViewById<UltimateRecyclerView>(R.id.recyclerViewSearch).layoutManager = mLayoutManager
        requireView().findViewById<UltimateRecyclerView>(R.id.recyclerViewSearch).setEmptyView(R.layout.empty_view, UltimateRecyclerView.EMPTY_CLEAR_ALL)
        requireView().findViewById<TextView>(R.id.text_empty_view).text = getString(R.string.general_no_search_results)
        requireView().findViewById<UltimateRecyclerView>(R.id.recyclerViewSearch).setLoadMoreView(R.layout.load_more_layout)
        requireView().findViewById<UltimateRecyclerView>(R.id.recyclerViewSearch).setOnLoadMoreListener(object : UltimateRecyclerView.OnLoadMoreListener{
            override fun loadMore(itemsCount: Int, maxItems: Int) {
                // The next page is requested 500 ms later, on the thread that called loadMore, unless
                // the user has left the screen meanwhile.
                Handler().postDelayed({ if (view != null) loadData() }, 500)
            }
        })
        requireView().findViewById<UltimateRecyclerView>(R.id.recyclerViewSearch).setItemViewCacheSize(searchAdapter.additionalItems)
        val mDividerItemDecoration = DividerItemDecoration(requireView().findViewById<UltimateRecyclerView>(R.id.recyclerViewSearch).context, mLayoutManager.orientation)
        requireView().findViewById<UltimateRecyclerView>(R.id.recyclerViewSearch).addItemDecoration(mDividerItemDecoration)
        requireView().findViewById<UltimateRecyclerView>(R.id.recyclerViewSearch).setAdapter(searchAdapter)
        searchAdapter.clickListener = object : UserClickListener{
            override fun onUserClicked(user: BaseUser) {
                showUserDetailsScreen(user)
            }

        }
    }

    /**
     * Opens details only for a MatchedUser; any other BaseUser, a null user or a null activity
     * does nothing.
     */
    fun showUserDetailsScreen(user: BaseUser?) {
        activity?.let {
            if(user is MatchedUser) {
                startActivity(UserDetailsActivity.instance(it, user))
            }
        }
    }

    /**
     * viewModel is assigned only inside activity?.let. The matchedUsers observer renders each
     * response, and each emission of user triggers a load with the current search options.
     */
    fun assignDataListener() {
        activity?.let {
            val factory = ViewModelFactory(it)
            viewModel = ViewModelProviders.of(this, factory).get(SearchViewModel::class.java)

            // init search view data listener
            viewModel.matchedUsers.observe(viewLifecycleOwner, Observer {
                displayMatchedUsers(it)
            })

            viewModel.user.observe(viewLifecycleOwner, Observer {
                loadData()
            })
        }
    }

    /**
     * Reads the radius, gender radio and passion text straight from the widgets rather than from
     * SearchOptionsHolder, so edits made in the panel but not yet saved go into every request,
     * load-more pages included.
     */
    fun loadData() {
        val searchRadius = requireView().findViewById<AppCompatSeekBar>(R.id.seekbar_radius).progress
        // Without a searchLocation, the stored coordinates are wrapped in a new Address and
        // cached. The longitude branch below then reads from searchLocation too, so both values
        // always come from the same source.
        val latitude =
                if(searchLocation != null) searchLocation?.latitude
                else {
                    val address = Address(Locale.getDefault())
                    address.latitude = SearchOptionsHolder.latitude.toDouble()
                    address.longitude = SearchOptionsHolder.longitude.toDouble()
                    searchLocation = address
                    SearchOptionsHolder.latitude.toDouble()
                }
        val longitude =
                if(searchLocation != null) searchLocation?.longitude
                else SearchOptionsHolder.longitude.toDouble()

        val interestedInString = if (requireView().findViewById<RadioButton>(R.id.radioBtnInterestedInMen).isChecked) "m" else "f"
        val passionFor = requireView().findViewById<EditText>(R.id.editTextPassionFor).text.toString()

        requireView().findViewById<UltimateRecyclerView>(R.id.recyclerViewSearch).hideEmptyView()

        viewModel.loadMatches(searchRadius, latitude!!, longitude!!, interestedInString, passionFor)
        // The spinner appears only while nothing has been received yet or the last response had no
        // users; later pages rely on the list's load-more footer instead.
        if(viewModel.matchedUsers.value == null || viewModel.matchedUsers.value?.data?.size == 0) {
            showProgress(true)
        }
    }

    /**
     * Copies the stored options into the widgets. Neither radio is checked when the stored value
     * is neither "m" nor "f", compared ignoring case.
     */
    fun preloadSearchViewValues() {
        val interestedInString = SearchOptionsHolder.interestedIn

        requireView().findViewById<AutoCompleteTextView>(R.id.autocompleteTextView_location).setText( SearchOptionsHolder.address )
        requireView().findViewById<RadioButton>(R.id.radioBtnInterestedInMen).isChecked = "m".equals(interestedInString, true)
        requireView().findViewById<RadioButton>(R.id.radioBtnInterestedInWomen).isChecked = "f".equals(interestedInString, true)
        requireView().findViewById<AppCompatSeekBar>(R.id.seekbar_radius).progress = SearchOptionsHolder.radius
        requireView().findViewById<EditText>(R.id.editTextPassionFor).setText(SearchOptionsHolder.passionFor)

        val latitude = SearchOptionsHolder.latitude
        val longitude = SearchOptionsHolder.longitude

        // Both values are truncated toward zero before the test, so a location is restored only
        // when each coordinate is at least 1 in magnitude. For example, 41.4 and 2.1 restore it,
        // while 0.6 and 30.0 leave searchLocation null.
        if(latitude.toInt() != 0 && longitude.toInt() != 0) {
            val address = Address(Locale.getDefault())
            address.latitude = SearchOptionsHolder.latitude.toDouble()
            address.longitude = SearchOptionsHolder.longitude.toDouble()
            searchLocation = address
        }
    }

    /**
     * Swaps the search label and the spinner, and always hides the empty text, so a load in
     * progress never shows the no-results message.
     */
    fun showProgress(show: Boolean) {
        requireView().findViewById<TextView>(R.id.textSearch).visibility = if(show) View.INVISIBLE else View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressSearch).visibility = if(show) View.VISIBLE else View.INVISIBLE
        showEmptyView(false)
    }

    fun displayMatchedUsers(matchedUsers: PaginatedResponse<MatchedUser>?) {
        showProgress(false)
        //This is for randomizing search results
        if(matchedUsers != null) {
            // The shuffle happens in place and within this page only; earlier pages already in the
            // adapter keep their order.
            Collections.shuffle(matchedUsers?.data)

            searchAdapter.insert(matchedUsers.data)
            // A page shorter than per_page, or one without a next page, is taken as the last one.
            // For example, 12 users with per_page 20 turns off load-more. A null data or per_page
            // throws here.
            if(matchedUsers?.data!!.size < matchedUsers?.per_page!! || matchedUsers.next_page_url == null) {
                requireView().findViewById<UltimateRecyclerView>(R.id.recyclerViewSearch).disableLoadmore()
            }
            requireView().findViewById<UltimateRecyclerView>(R.id.recyclerViewSearch).hideEmptyView()
            // Checks the whole adapter, not this page, so an empty later page keeps the empty text
            // hidden while earlier users are listed.
            showEmptyView(searchAdapter.itemCount == 0)
        } else {
            // A null response shows both the list's empty view and the textViewEmpty label.
            requireView().findViewById<UltimateRecyclerView>(R.id.recyclerViewSearch).showEmptyView()
            showEmptyView(true)
        }
    }

    fun showEmptyView(show: Boolean) {
        requireView().findViewById<TextView>(R.id.textViewEmpty).visibility = if(show) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Initialize logic for views of this screen
     */
    fun initViewListeners() {
        // Seekbar
        requireView().findViewById<AppCompatSeekBar>(R.id.seekbar_radius)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        updateProgressLabel(progress)
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}

                    override fun onStopTrackingTouch(seekBar: SeekBar) {}
                })

        // Fills the label for the seek bar's starting value. Later changes, including the stored
        // radius set by preloadSearchViewValues, reach the label through the listener above.
        updateProgressLabel( requireView().findViewById<AppCompatSeekBar>(R.id.seekbar_radius).progress )

        requireView().findViewById<Button>(R.id.button_search).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                tryStartSearch()
            }
        })
    }

    /**
     * search_radius_label is used as a format string, and progress is its only argument; a
     * progress of 25 fills the placeholder with 25.
     */
    fun updateProgressLabel(progress: Int) {
        requireView().findViewById<TextView>(R.id.text_radius).text = String.format(getString(R.string.search_radius_label), progress)
    }

    /**
     * An empty field shows a toast and leaves the panel open. Otherwise the geocoded search runs
     * first, then the panel is closed by clicking the dim overlay, whose listener hides it unless
     * an animation is running, and finally the keyboard is dismissed.
     */
    fun tryStartSearch() {
        val address = requireView().findViewById<AutoCompleteTextView>(R.id.autocompleteTextView_location).text.toString()

        if(TextUtils.isEmpty(address)) {
            Toast.makeText(requireActivity(), R.string.search_location_empty, Toast.LENGTH_LONG).show()
            return
        }

        clickedSaveLocationButton(address)
        requireView().findViewById<FrameLayout>(R.id.dim).performClick()
        hideKeyboard()
    }

    /**
     * Does nothing when no view in the activity has focus, since the window token comes from the
     * focused view.
     */
    fun hideKeyboard() {
        val activity = activity
        if (activity?.currentFocus != null) {
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
        }
    }

    /**
     * Initialize the slide up view
     */
    fun initSlideUpPanel() {
        slideUp = SlideUpBuilder(requireView().findViewById(R.id.layout_search_options))
                .withListeners(object : SlideUp.Listener.Events() {
                    // When the panel is fully hidden, the dim overlay is hidden and the search
                    // label returns unless the spinner is still showing a load. Any other
                    // visibility keeps the dim shown.
                    override fun onVisibilityChanged(visibility: Int) {
                        if (visibility == View.GONE) {
                            val isProgressVisible = requireView().findViewById<ProgressBar>(R.id.progressSearch).visibility == View.VISIBLE
                            requireView().findViewById<TextView>(R.id.textSearch).visibility = if(isProgressVisible) View.INVISIBLE else View.VISIBLE
                            requireView().findViewById<FrameLayout>(R.id.dim).visibility = View.INVISIBLE
                        } else {
                            requireView().findViewById<FrameLayout>(R.id.dim).visibility = View.VISIBLE
                        }
                    }

                    override fun onSlide(percent: Float) {
                        // The dim fades with the panel: percent 0 gives alpha 1, percent 40 gives
                        // 0.6 and percent 100 gives 0.
                        requireView().findViewById<FrameLayout>(R.id.dim).alpha = 1 - percent / 100
                        // The label is hidden as soon as the panel is anywhere short of 100
                        // percent. Only onVisibilityChanged on GONE brings it back.
                        if (percent < 100 && requireView().findViewById<TextView>(R.id.textSearch).isShown) {
                            requireView().findViewById<TextView>(R.id.textSearch).visibility = View.INVISIBLE
                        }
                    }
                })
                .withStartGravity(Gravity.TOP)
                .withLoggingEnabled(true)
                .withStartState(SlideUp.State.HIDDEN)
                .withSlideFromOtherView(requireView().findViewById(R.id.layout_search))
                .build()
        // Tapping the label makes the dim visible first and then opens the panel.
        requireView().findViewById<TextView>(R.id.textSearch).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                requireView().findViewById<FrameLayout>(R.id.dim).visibility = View.VISIBLE
                slideUp?.show()
            }
        })

        requireView().findViewById<FrameLayout>(R.id.dim).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // Taps during an animation are ignored, and a null slideUp also fails this check,
                // since null is not equal to false.
                if(slideUp?.isAnimationRunning == false) {
                    slideUp?.hide()
                }
            }
        })
    }
}
