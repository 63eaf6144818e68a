package com.belberia.adamdateseve.billing.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails
import com.belberia.adamdateseve.BonanzaApplication
import com.belberia.adamdateseve.billing.BillingClientLifecycle
import com.belberia.adamdateseve.billing.SingleLiveEvent
import com.belberia.adamdateseve.billing.model.SubscriptionStatus

/**
 * Turns the payment screen's buy requests into billing flow params. The screen observes the
 * events: buyEvent launches the Play purchase flow, displayPurchaseError shows a message, and
 * openPlayStoreSubscriptionsEvent opens the Play Store's subscription page (for a SKU, or the
 * general page when null).
 */
class BillingViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * SKU details from the app's billing client; empty or unset while billing is unavailable.
     */
    private val skusWithSkuDetails: MutableLiveData<Map<String, SkuDetails>> =
        (application as BonanzaApplication).billingClientLifecycle.skusWithSkuDetails

    /**
     * The subscriptions the user holds in Play, as last set by the screen.
     */
    private val subscriptions = MutableLiveData<List<SubscriptionStatus>>()

    /**
     * Params of a purchase to start with BillingClientLifecycle.launchBillingFlow.
     */
    val buyEvent = SingleLiveEvent<BillingFlowParams>()

    /**
     * A message telling the user a purchase cannot be made.
     */
    val displayPurchaseError = SingleLiveEvent<String>()

    /**
     * The SKU whose Play Store subscription page to open; null for the subscriptions overview.
     */
    val openPlayStoreSubscriptionsEvent = SingleLiveEvent<String>()

    fun setSubscriptions(subscriptionList: List<SubscriptionStatus>) {
        subscriptions.value = subscriptionList
    }

    /**
     * Opens the Play Store page of the one subscription the user holds, or the overview of all
     * subscriptions when there is none or more than one.
     */
    fun openPlayStoreSubscriptions() {
        val held = subscriptions.value.orEmpty().mapNotNull { it.sku }
        val sku = if (held.size == 1) held[0] else null
        openPlayStoreSubscriptionsEvent.value = sku
    }

    fun buy1MonthSubscription() {
        buy(BillingClientLifecycle.SKU_1_MONTH)
    }

    fun buy3MonthsSubscription() {
        buy(BillingClientLifecycle.SKU_3_MONTHS)
    }

    fun buy6MonthsSubscription() {
        buy(BillingClientLifecycle.SKU_6_MONTHS)
    }

    /**
     * Starts the purchase of a SKU through buyEvent, or reports displayPurchaseError when its
     * details are not known (billing unavailable, or the SKU is not sold in Play).
     */
    private fun buy(sku: String) {
        val skuDetails = skusWithSkuDetails.value?.get(sku)
        if (skuDetails == null) {
            Log.e(TAG, "Could not find SkuDetails to make purchase of $sku")
            displayPurchaseError.value = PURCHASE_ERROR_MESSAGE
            return
        }
        val billingParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        buyEvent.value = billingParams
    }

    companion object {
        private const val TAG = "BillingViewModel"

        /**
         * Shown when a subscription cannot be bought (no string resource exists for it yet).
         */
        const val PURCHASE_ERROR_MESSAGE =
            "This subscription cannot be bought right now: Google Play billing is not available."
    }
}
