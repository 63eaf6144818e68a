package com.belberia.adamdateseve.commons

import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/**
 * Shared helpers for the app's fragments.
 */
open class BaseFragment : Fragment() {

    /**
     * Shows a long toast; skipped when the fragment is detached, since a Toast needs a context.
     */
    fun displayToast(@StringRes messageId: Int) {
        context?.let {
            Toast.makeText(it, messageId, Toast.LENGTH_LONG).show()
        }
    }
}
