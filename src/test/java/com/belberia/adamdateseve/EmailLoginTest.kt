/*
 * Drives the e-mail login screen and its forgot-password dialog under Robolectric against the
 * backend that BackendRule provides. Each test reaches EmailLoginActivity by clicking the
 * launcher's e-mail button and then building an activity from the intent the launcher started. The
 * logIn and submit helpers reset the toast record before clicking, so the text they return comes
 * from that one submission. Outcomes are read from toasts, the next started activity, storedUser
 * and SearchOptionsHolder.
 */
package com.belberia.adamdateseve

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.belberia.adamdateseve.search.utils.SearchOptionsHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EmailLoginTest {
    @get:Rule val backend = BackendRule()

    /** The launcher's e-mail button opens the e-mail login screen. */
    private fun openEmailLogin(): EmailLoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The launcher's progress view has to be gone before the e-mail button is clicked, so the
        // launcher has settled first.
        waitUntil { login.findViewById<View>(R.id.progress).visibility == View.GONE }
        login.findViewById<View>(R.id.button_email_login).performClick()
        return Robolectric.buildActivity(EmailLoginActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
    }

    private fun EmailLoginActivity.logIn(name: String, password: String): String? {
        // After this reset, waitForToast sees only a toast raised by this submission, never one
        // left over from an earlier call.
        ShadowToast.reset()
        findViewById<EditText>(R.id.input_email_username).setText(name)
        findViewById<EditText>(R.id.input_email_password).setText(password)
        findViewById<View>(R.id.button_login_via_email).performClick()
        // A finishing screen means the login went through and no toast is expected, so null comes
        // back; otherwise the toast text is the reason for the refusal.
        return if (isFinishing) null else waitForToast()
    }

    @Test
    fun registeredUserLogsInIsStoredAndOpensTheMainScreen() {
        val activity = openEmailLogin()
        activity.findViewById<EditText>(R.id.input_email_username).setText("anna@example.com")
        activity.findViewById<EditText>(R.id.input_email_password).setText("password")
        activity.findViewById<View>(R.id.button_login_via_email).performClick()
        waitUntil { activity.isFinishing }
        // A successful login finishes the screen and starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The search options are written on the io thread after the user: wait for the last of them.
        waitUntil { storedUser()?.email == "anna@example.com" && SearchOptionsHolder.interestedIn == "m" }
        assertEquals("Berlin Mitte, Germany", SearchOptionsHolder.address)
    }

    @Test
    fun invalidInputGivesOneToastAndAWrongPasswordIsRefused() {
        val activity = openEmailLogin()
        // An empty name and a three-character password give a single toast that lists both
        // problems, one per line, name first.
        assertEquals(activity.getString(R.string.registration_required_fields, "name\na password of at least 6 characters"),
            activity.logIn("", "abc"))
        // A known address with a wrong password gets the generic failure message, the screen stays
        // open and nothing is stored.
        assertEquals(activity.getString(R.string.login_failed_message), activity.logIn("anna@example.com", "wrongpass"))
        assertFalse(activity.isFinishing)
        assertEquals(null, storedUser())
    }

    private fun openForgotPassword(): DialogFragment {
        val activity = openEmailLogin()
        activity.findViewById<View>(R.id.text_forgot_password).performClick()
        // Idling the main looper runs the fragment transaction that shows the dialog, so
        // findFragmentByTag can find it by its tag.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag("forgot_password_fragment") as DialogFragment
    }

    private fun DialogFragment.submit(address: String): String {
        ShadowToast.reset()
        requireView().findViewById<EditText>(R.id.editText_email).setText(address)
        requireView().findViewById<View>(R.id.submitButton).performClick()
        return waitForToast()
    }

    @Test
    fun forgotPasswordForARegisteredAddressSucceedsAndCloses() {
        val dialog = openForgotPassword()
        assertEquals(dialog.getString(R.string.registration_forgot_password_success), dialog.submit("bella@example.com"))
        // The looper is moved 500 ms ahead so that main-thread work posted within that span runs
        // before the test waits for the dialog to be removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitUntil { !dialog.isAdded }
    }

    @Test
    fun forgotPasswordRefusesABadAndAnUnknownAddress() {
        val dialog = openForgotPassword()
        assertEquals(dialog.getString(R.string.registration_forgot_invalid_email_message), dialog.submit("abc"))
        assertEquals(dialog.getString(R.string.registration_forgot_password_error), dialog.submit("nobody@example.com"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // After the same 500 ms, neither refusal has removed the dialog.
        assertEquals(true, dialog.isAdded)
    }
}
