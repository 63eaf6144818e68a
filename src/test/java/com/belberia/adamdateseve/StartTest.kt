package com.belberia.adamdateseve

import android.view.View
import com.facebook.login.widget.LoginButton
import com.google.android.gms.common.SignInButton
import androidx.appcompat.widget.AppCompatButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherWithoutStoredUserShowsTheThreeLoginButtons() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitUntil { activity.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertEquals(View.VISIBLE, activity.findViewById<LoginButton>(R.id.button_facebook_signin).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<SignInButton>(R.id.button_google_signin).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<AppCompatButton>(R.id.button_email_login).visibility)
    }
}
