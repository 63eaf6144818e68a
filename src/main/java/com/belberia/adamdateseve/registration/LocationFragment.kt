package com.belberia.adamdateseve.registration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/**
 * Location page of RegistrationPagerAdapter. Nothing shows the pager, so the page is an empty
 * placeholder; the location is picked in the registration activity itself.
 */
class LocationFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return FrameLayout(inflater.context)
    }
}
