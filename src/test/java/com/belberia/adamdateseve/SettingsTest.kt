/*
 * Tests the Settings tab of MainActivity for a logged-in seeded user, against the backend that
 * BackendRule starts. openSettings logs Anna in, starts MainActivity and waits until it has saved
 * the subscription row in Room. It then switches the bottom navigation to item 3 and waits for the
 * payment status text. click performs a tap, settles the looper and returns the next activity the
 * main screen started. The tests check the profile header, the links and log-off, account deletion
 * behind a confirmation dialog, and the texts for a paid, a cancelled and an ended subscription.
 * Each result is checked in the UI, in the backend's store and in Room.
 */
package com.belberia.adamdateseve

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.belberia.adamdateseve.billing.BillingClientLifecycle
import com.belberia.adamdateseve.db.BonanzaDatabase
import com.belberia.adamdateseve.injection.NetworkModule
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
import org.robolectric.shadows.ShadowDialog
import retrofit2.HttpException
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Resets Room's and billing's static instances and empties the tables before each test, so
     * every test opens its own database.
     */
    @get:Rule val backendRule = BackendRule()

    /**
     * Getters, because the backend and the application exist only while a test runs.
     */
    private val store get() = backendRule.backend.store()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read only after the rule has cleared the static instance, so this is the current test's
     * database.
     */
    private val db get() = BonanzaDatabase.getInstance(app)!!


    /** Anna logged in, MainActivity with its subscription status stored, then the Settings tab. */
    private fun openSettings(): MainActivity {
        // Stores Anna in Room before MainActivity starts, so that it starts logged in.
        storeLoggedInUser("anna@example.com")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Up to 20 s; each round settles the delayed work and queries Room on a worker thread,
        // since Room refuses the main thread.
        waitUntil(20000) { settle(); onWorker { db.subscriptionDao().getSubscription() } != null }
        main.findViewById<AHBottomNavigation>(R.id.bottomNavigation).currentItem = 3
        // The tab fills the status text only after it has been shown, so the helper waits for it
        // to be non-empty.
        waitUntil { settle(); status(main).isNotEmpty() }
        return main
    }

    /**
     * Returns "" while the view is missing, so it can be polled before the tab is inflated.
     */
    private fun status(main: MainActivity) = main.findViewById<TextView>(R.id.text_payment_status)?.text?.toString() ?: ""

    /**
     * nextStartedActivity removes the intent it returns, so each click sees only what its own tap
     * started, or null.
     */
    private fun click(main: MainActivity, id: Int): Intent? {
        main.findViewById<View>(id).performClick()
        settle()
        return shadowOf(main).nextStartedActivity
    }

    /**
     * Presses the positive button of the latest dialog; the cast assumes an appcompat AlertDialog.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun settingsShowTheUserTrialLinksAndLogOff() {
        // Registers activities for https views and for app notification settings, so that these
        // implicit intents resolve to a matching activity.
        val browser = ComponentName("org.example.browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
        })
        val settings = ComponentName("org.example.settings", "AppNotificationSettings")
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        shadowOf(app.packageManager).addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        val main = openSettings()
        assertEquals("Anna", main.findViewById<TextView>(R.id.textUsername).text.toString())
        waitUntil { main.findViewById<ImageView>(R.id.imageUser).drawable is BitmapDrawable }
        // The status itself is the assertion message; the expected prefix is the trial text with 6
        // days left.
        assertTrue(status(main), status(main).startsWith(String.format(app.getString(R.string.settings_subscription_ends_in_x_days), "TRIAL", 6)))
        assertEquals(PaymentActivity::class.java.name, click(main, R.id.text_payment_status)!!.component!!.className)
        assertEquals(UpdateProfileActivity::class.java.name, click(main, R.id.textUsername)!!.component!!.className)
        assertEquals(UpdateProfileActivity::class.java.name, click(main, R.id.imageUser)!!.component!!.className)
        val privacy = click(main, R.id.text_privacy_policy)!!
        val terms = click(main, R.id.text_terms_of_service)!!
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_VIEW), listOf(privacy.action, terms.action))
        // Only the host parts "privacy" and "terms" are checked, not the whole address.
        assertTrue(privacy.dataString!!.contains("privacy") && terms.dataString!!.contains("terms"))
        val notifications = click(main, R.id.text_notification_settings)!!
        // The settings intent must name this app's package in EXTRA_APP_PACKAGE.
        assertEquals(listOf(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.packageName),
            listOf(notifications.action, notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE)))

        main.findViewById<View>(R.id.textLogoff).performClick()
        waitUntil { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Logging off must leave no user in Room.
        assertNull(onWorker { db.userDao().get() })
    }

    @Test
    fun deleteAccountAsksFirstThenRemovesItEverywhere() {
        val main = openSettings()
        main.findViewById<View>(R.id.buttonDeleteAccount).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        // A negative answer must leave the account in the store.
        assertTrue(store.byEmail("anna@example.com") != null)
        main.findViewById<View>(R.id.buttonDeleteAccount).performClick()
        confirm()
        waitUntil { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(store.byEmail("anna@example.com"))
        assertNull(onWorker { db.userDao().get() })
        // Deletion clears both the user and the subscription table in Room.
        assertNull(onWorker { db.subscriptionDao().getSubscription() })
        val api = NetworkModule.provideApi(NetworkModule.providesRetrofit(NetworkModule.providesOkHttpClient()))
        val refused = runCatching { api.handleEmailLogin("anna@example.com", "password").blockingFirst() }.exceptionOrNull()
        // A later e-mail login is rejected with 401; blockingFirst throws the HttpException, and
        // the cast fails on any other error.
        assertEquals(401, (refused as HttpException).code())
    }

    @Test
    fun aPaidPackageCanBeCancelledAndAnEndedTrialLeadsToPayment() {
        val anna = store.byEmail("anna@example.com")
        // The change is made under the store's monitor, to an account of three months that ends
        // three months from now.
        synchronized(store) { anna.subscriptionName = "3_months"; anna.subscriptionEnds = LocalDateTime.now().plusMonths(3) }
        val main = openSettings()
        val paid = String.format(app.getString(R.string.settings_subscription_to_package), app.getString(R.string.payment_package_3_months))
        assertTrue(status(main), status(main).startsWith(paid))
        // For a paid package the status asks for confirmation to cancel instead of opening
        // payment.
        main.findViewById<View>(R.id.text_payment_status).performClick()
        confirm()
        assertEquals(app.getString(R.string.settings_subscription_cancelled), waitForToast())
        // The cancellation sets the package in the backend's store back to TRIAL.
        assertEquals("TRIAL", anna.subscriptionName)
        waitUntil { settle(); status(main).startsWith("TRIAL") }

        // Moves the end two days into the past, then opens a second MainActivity, which logs Anna
        // in again.
        synchronized(store) { anna.subscriptionEnds = LocalDateTime.now().minusDays(2) }
        val ended = openSettings()
        assertTrue(status(ended), status(ended).startsWith("TRIAL ended on"))
        // Once the trial has ended, tapping the status opens PaymentActivity.
        assertEquals(PaymentActivity::class.java.name, click(ended, R.id.text_payment_status)!!.component!!.className)
    }
}
