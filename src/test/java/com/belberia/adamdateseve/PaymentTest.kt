/*
 * Covers the paywall. An ended subscription makes MainActivity show a blocking dialog that leads
 * to PaymentActivity, where choosing a package fails. A purchase handed in by the test is
 * validated by the backend, saved locally and opens MainActivity. Tests set the app's
 * BillingClientLifecycle LiveData values themselves: skusWithSkuDetails for the price list and
 * purchaseUpdateEvent for a finished purchase. tearDown clears the SKU map and then pauses, stops
 * and destroys every activity the tests started through start().
 */
package com.belberia.adamdateseve

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.belberia.adamdateseve.billing.viewmodel.BillingViewModel
import com.belberia.adamdateseve.db.BonanzaDatabase
import com.belberia.adamdateseve.model.SubscriptionStatus
import com.belberia.adamdateseve.model.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.LocalDateTime
import kotlin.concurrent.thread

/** Job 15: payment. Billing is unavailable here, so the app stays unpaid unless test code hands in a purchase. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    @get:Rule val backendRule = BackendRule()
    private val store get() = backendRule.backend.store()
    private val controllers = mutableListOf<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication() as BonanzaApplication
    private val db get() = BonanzaDatabase.getInstance(app)!!

    @After fun tearDown() {
        // The SKU map a test may have set is emptied before the activities are torn down.
        app.billingClientLifecycle.skusWithSkuDetails.value = emptyMap()
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
    }

    private fun login(email: String) = storeLoggedInUser(email)

    /**
     * A null intent starts the activity as a launcher would; otherwise the intent produced by the
     * code under test is used, with its extras.
     */
    private fun <T : Activity> start(type: Class<T>, intent: android.content.Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { controllers.add(it) }.setup().get()

    @Test
    fun endedTrialBlocksMainAndPaymentStaysUnpaid() {
        login("tom@example.com")
        // A paid package that ended two days ago, long after the trial.
        synchronized(store) { store.byEmail("tom@example.com").run {
            registeredAt = LocalDateTime.now().minusMonths(4); subscriptionName = "3_months"; subscriptionEnds = LocalDateTime.now().minusDays(2) } }
        val main = start(MainActivity::class.java)
        // The blocking dialog is an AlertDialog. Its positive button finishes MainActivity and
        // starts PaymentActivity.
        await { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { main.isFinishing }
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PaymentActivity::class.java.name, intent.component!!.className)

        val payment = start(PaymentActivity::class.java, intent)
        // All three package buttons, the back button and the user button are shown to an unpaid
        // user.
        for (id in listOf(R.id.button_subscribe_package_1, R.id.button_subscribe_package_2, R.id.button_subscribe_package_3,
                R.id.imageBack, R.id.imageUser)) assertEquals(View.VISIBLE, payment.findViewById<View>(id).visibility)
        payment.findViewById<View>(R.id.button_subscribe_package_2).performClick()
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Choosing a package shows the view model's fixed purchase error text. The backend account
        // is then expected to carry TRIAL, not the 3_months set above.
        assertEquals(BillingViewModel.PURCHASE_ERROR_MESSAGE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertEquals("TRIAL", synchronized(store) { store.byEmail("tom@example.com").subscriptionName })

        // Clicking the user image here logs out: it finishes payment, starts LoginActivity and
        // removes the stored user.
        payment.findViewById<View>(R.id.imageUser).performClick()
        await { payment.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(payment).nextStartedActivity.component!!.className)
        assertNull(storedUser())
    }

    @Test
    fun purchaseHandedInByTestIsValidatedSavedAndOpensMain() {
        login("tom@example.com")
        val payment = start(PaymentActivity::class.java, PaymentActivity.newInstance(app, true, false))
        val billing = app.billingClientLifecycle
        // Three SKUs priced in EUR, each SkuDetails built from its JSON form. The screen shows
        // each price field in the order 1, 3 and 6 months, giving "4,99 €", "12,99 €" and "21,99
        // €".
        billing.skusWithSkuDetails.value = mapOf("1_month" to "4,99", "3_months" to "12,99", "6_months" to "21,99").mapValues { (sku, price) ->
            SkuDetails("{\"productId\":\"$sku\",\"type\":\"subs\",\"price\":\"$price €\",\"price_amount_micros\":1,\"price_currency_code\":\"EUR\",\"title\":\"$sku\",\"description\":\"\"}")
        }
        assertEquals(listOf("4,99 €", "12,99 €", "21,99 €"), listOf(R.id.text_package_1_month_price, R.id.text_package_3_months_price,
            R.id.text_package_6_months_price).map { payment.findViewById<TextView>(it).text.toString() })

        // This is turned on before the purchase is posted; the asserts below expect the backend to
        // have saved that purchase.
        store.acceptSubscriptions = true
        // The purchase is posted only once the user is stored and the screen is at least STARTED,
        // because LiveData delivers only to observers whose owner is started.
        await { storedUser() != null && payment.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED) }
        // A 3_months purchase carrying token purchase-token-3. The asserts then expect it in the
        // backend account, in the local subscription row, and in a start of MainActivity.
        billing.purchaseUpdateEvent.value = listOf(Purchase(
            "{\"orderId\":\"GPA.1\",\"packageName\":\"${app.packageName}\",\"productId\":\"3_months\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"purchase-token-3\"}", "sig"))
        assertEquals(app.getString(R.string.settings_successful_subscription), waitForToast())
        val account = store.byEmail("tom@example.com")
        synchronized(store) { assertEquals("3_months" to "purchase-token-3", account.subscriptionName to account.purchaseToken) }
        var saved: SubscriptionStatus? = null
        // The DAO is read on a joined thread, like the other DAO reads in these tests.
        thread { saved = db.subscriptionDao().getSubscription() }.join()
        assertEquals("3_months", saved?.subscription_name)
        val intent = shadowOf(payment).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        start(MainActivity::class.java, intent)
        // Thirty rounds of 200 ms of looper time, each followed by a short real sleep, give
        // MainActivity six seconds of simulated time, and no blocking dialog may appear in that
        // time.
        for (i in 0 until 30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(50) }
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)
    }
}
