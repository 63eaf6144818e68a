package com.belberia.adamdateseve.billing

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

/**
 * One Play Billing connection for the whole app. Every payment screen adds this object as an
 * observer of its lifecycle: the first ON_CREATE connects, the last ON_DESTROY disconnects.
 *
 * Results go out as LiveData:
 * - [purchaseUpdateEvent]: the user's current subscription purchases (as Play reports them), or an
 *   empty list when billing cannot be reached. A purchase is only ever one Play returned.
 * - [skusWithSkuDetails]: the SKU details of [LIST_OF_SKUS], keyed by SKU id (empty when billing
 *   cannot be reached).
 */
class BillingClientLifecycle private constructor(
    private val app: Application
) : LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Purchases from queryPurchases, from the connection's setup and from the purchase flow. A
     * failed setup or query reports an empty list, so observers still refresh the server's
     * subscription status.
     */
    val purchaseUpdateEvent = SingleLiveEvent<List<Purchase>>()

    /**
     * SKU id to its details (title, price...), for the subscription SKUs the app sells.
     */
    val skusWithSkuDetails = MutableLiveData<Map<String, SkuDetails>>()

    private var billingClient: BillingClient? = null

    /**
     * Number of lifecycles (screens) currently created with this observer.
     */
    private var observerCount = 0

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create() {
        Log.d(TAG, "ON_CREATE")
        observerCount++
        val client = billingClient ?: BillingClient.newBuilder(app.applicationContext)
            .setListener(this)
            .enablePendingPurchases() // required by the library, only used for one-time products
            .build()
            .also { billingClient = it }

        if (client.isReady) {
            // Already connected for another screen: this screen still gets the current purchases.
            queryPurchases()
        } else {
            Log.d(TAG, "BillingClient: Start connection...")
            try {
                client.startConnection(this)
            } catch (e: RuntimeException) {
                Log.w(TAG, "BillingClient: connection failed to start", e)
                onSetupFailed()
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        Log.d(TAG, "ON_DESTROY")
        if (observerCount > 0) observerCount--
        if (observerCount == 0) {
            // Closed in any state: a client that failed to connect still holds its receiver. A
            // closed client cannot connect again, so the next ON_CREATE builds a new one.
            try {
                billingClient?.endConnection()
            } catch (e: RuntimeException) {
                Log.w(TAG, "BillingClient: endConnection failed", e)
            }
            billingClient = null
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        Log.d(TAG, "onBillingSetupFinished: $responseCode ${billingResult.debugMessage}")
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready: query the SKUs and the purchases.
            querySkuDetails()
            queryPurchases()
        } else {
            onSetupFailed()
        }
    }

    override fun onBillingServiceDisconnected() {
        // The next screen's ON_CREATE connects again; until then queryPurchases reports no
        // purchases.
        Log.d(TAG, "onBillingServiceDisconnected")
    }

    /**
     * Billing is unavailable (no Play Store, setup error): no purchases, no SKU details.
     */
    private fun onSetupFailed() {
        publishPurchases(emptyList())
        if (skusWithSkuDetails.value == null) {
            publishSkuDetails(emptyMap())
        }
    }

    /**
     * Asks Play for the details of the subscription SKUs; the result goes to skusWithSkuDetails.
     */
    private fun querySkuDetails() {
        val client = billingClient ?: return
        Log.d(TAG, "querySkuDetails")
        val params = SkuDetailsParams.newBuilder()
            .setType(BillingClient.SkuType.SUBS)
            .setSkusList(LIST_OF_SKUS)
            .build()
        client.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            val responseCode = billingResult.responseCode
            Log.d(TAG, "onSkuDetailsResponse: $responseCode ${billingResult.debugMessage}")
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                val details = skuDetailsList.orEmpty().associateBy { it.sku }
                Log.i(TAG, "onSkuDetailsResponse: ${details.size} of ${LIST_OF_SKUS.size} SKUs found")
                publishSkuDetails(details)
            } else if (skusWithSkuDetails.value == null) {
                publishSkuDetails(emptyMap())
            }
        }
    }

    /**
     * Queries Play for the user's subscription purchases and reports them through
     * purchaseUpdateEvent. When billing is not connected or the query fails, an empty list is
     * reported.
     */
    fun queryPurchases() {
        val client = billingClient
        if (client == null || !client.isReady) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready")
            publishPurchases(emptyList())
            return
        }
        Log.d(TAG, "queryPurchases: SUBS")
        client.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                processPurchases(purchases)
            } else {
                Log.e(TAG, "queryPurchases: ${billingResult.responseCode} ${billingResult.debugMessage}")
                publishPurchases(emptyList())
            }
        }
    }

    /**
     * Called by the library when the purchase flow ends, and for purchases made outside the app.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        Log.d(TAG, "onPurchasesUpdated: $responseCode ${billingResult.debugMessage}")
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> processPurchases(purchases)
            BillingClient.BillingResponseCode.USER_CANCELED ->
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase")
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item")
            BillingClient.BillingResponseCode.DEVELOPER_ERROR ->
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play does not " +
                        "recognize the configuration (SKU ids, signed build)")
            else -> Log.e(TAG, "onPurchasesUpdated: $responseCode")
        }
    }

    /**
     * Reports the completed purchases; pending ones (not paid yet) are left out.
     */
    private fun processPurchases(purchasesList: List<Purchase>?) {
        val purchased = purchasesList.orEmpty()
            .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        Log.d(TAG, "processPurchases: ${purchased.size} purchase(s)")
        publishPurchases(purchased)
    }

    /**
     * Launches the purchase flow of Play for the given params.
     *
     * @return the response code of the launch (BILLING_UNAVAILABLE without a connection)
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        val client = billingClient
        if (client == null || !client.isReady) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready")
            return BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
        }
        val billingResult = client.launchBillingFlow(activity, params)
        Log.d(TAG, "launchBillingFlow: ${billingResult.responseCode} ${billingResult.debugMessage}")
        return billingResult.responseCode
    }

    private fun publishPurchases(purchases: List<Purchase>) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            purchaseUpdateEvent.value = purchases
        } else {
            purchaseUpdateEvent.postValue(purchases)
        }
    }

    private fun publishSkuDetails(details: Map<String, SkuDetails>) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            skusWithSkuDetails.value = details
        } else {
            skusWithSkuDetails.postValue(details)
        }
    }

    companion object {
        private const val TAG = "BillingLifecycle"

        /** Subscription SKU ids of the Play console, as PaymentActivity shows them. */
        const val SKU_1_MONTH = "1_month"
        const val SKU_3_MONTHS = "3_months"
        const val SKU_6_MONTHS = "6_months"

        val LIST_OF_SKUS: List<String> = listOf(SKU_1_MONTH, SKU_3_MONTHS, SKU_6_MONTHS)

        @Volatile
        private var INSTANCE: BillingClientLifecycle? = null

        @JvmStatic
        fun getInstance(app: Application): BillingClientLifecycle =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: BillingClientLifecycle(app).also { INSTANCE = it }
            }
    }
}
