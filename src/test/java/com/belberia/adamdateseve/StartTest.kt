/*
 * Tests where LoginActivity leads at launch. With no user in Room, which BackendRule empties, it
 * hides its progress view and shows the Facebook, Google and e-mail sign-in buttons. With a user
 * stored through storeLoggedInUser, it finishes and starts MainActivity. waitUntil runs the main
 * looper until each outcome appears.
 */
package com.belberia.adamdateseve

import android.view.View
import com.facebook.login.widget.LoginButton
import com.google.android.gms.common.SignInButton
import androidx.appcompat.widget.AppCompatButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val backend = BackendRule()

    @Test
    fun launcherWithoutStoredUserShowsTheThreeLoginButtons() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Waits for GONE specifically; INVISIBLE would not pass.
        waitUntil { activity.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertEquals(View.VISIBLE, activity.findViewById<LoginButton>(R.id.button_facebook_signin).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<SignInButton>(R.id.button_google_signin).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<AppCompatButton>(R.id.button_email_login).visibility)
    }

    @Test
    fun launcherWithStoredUserGoesStraightToTheMainScreen() {
        storeLoggedInUser("anna@example.com")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Finishing is the sign that the stored user was found; the started intent then names
        // MainActivity.
        waitUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
