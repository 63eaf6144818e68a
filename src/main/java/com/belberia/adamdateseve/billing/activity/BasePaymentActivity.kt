package com.belberia.adamdateseve.billing.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.belberia.adamdateseve.BonanzaApplication
import com.belberia.adamdateseve.billing.BillingClientLifecycle
import com.belberia.adamdateseve.billing.model.SubscriptionStatus
import com.belberia.adamdateseve.billing.viewmodel.BillingViewModel
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.commons.activity.BaseSocketActivity
import com.belberia.adamdateseve.viewmodel.MainViewModel
import com.belberia.adamdateseve.viewmodel.SubscriptionViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory

/**
 * Baseline code for subscription payment screens
 */
abstract class BasePaymentActivity: BaseSocketActivity() {

  private val TAG = "Billing"
  protected lateinit var viewModel: MainViewModel

  protected var purchaseList: List<Purchase>? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The subscription view model is created before the billing observers are registered, because
    // registerPurchases uses it.
    initSubscriptionViewModel()
    initBillingViewModel()
  }

  fun initSubscriptionViewModel() {
    subscriptionViewModel = ViewModelProviders.of(this, ViewModelFactory(this)).get(SubscriptionViewModel::class.java)
  }

  protected lateinit var subscriptionViewModel: SubscriptionViewModel

  fun initBillingViewModel() {
    billingViewModel = ViewModelProviders.of(this).get(BillingViewModel::class.java)

    // The billing client is application-wide; adding it as an observer ties its work to this
    // activity's lifecycle.
    billingClientLifecycle = (application as BonanzaApplication).billingClientLifecycle
    lifecycle.addObserver(billingClientLifecycle)

    // Register purchases whenever they are updated
    billingClientLifecycle.purchaseUpdateEvent.observe(this, Observer<List<Purchase>> {
      // A null update is ignored, and the previous purchaseList stays in place.
      it?.let {
        purchaseList = it
        registerPurchases()
      }
    })

    // Launch the billing flow when a purchase is requested
    billingViewModel.buyEvent.observe(this, Observer<BillingFlowParams> {
      it?.let { billingFlowParams ->
        billingClientLifecycle.launchBillingFlow(this, billingFlowParams)
      }
    })
    billingViewModel.displayPurchaseError.observe(this, Observer<String> {
      it?.let { message ->
        displayAlert(message) { billingViewModel.openPlayStoreSubscriptions() }
      }
    })
    billingViewModel.openPlayStoreSubscriptionsEvent.observe(this, Observer<String> { sku ->
      Log.i(TAG, "Viewing subscriptions on the Google Play Store")
      // With no SKU, this opens the general subscriptions page instead of one product's page.
      val url = if (sku == null) {
        "https://play.google.com/store/account/subscriptions"
      } else {
        // Open the Play Store and show the details page for provided SKU
        String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", sku, packageName)
      }
      val intent = Intent(Intent.ACTION_VIEW)
      intent.data = Uri.parse(url)
      startActivity(intent)
    })
  }

  abstract fun getPaymentScreen(): PaymentScreen

  enum class PaymentScreen {
    MAIN,
    PAYMENT
  }

  protected lateinit var billingViewModel: BillingViewModel
  protected lateinit var billingClientLifecycle: BillingClientLifecycle

  /**
   * Registers current purchases on the server
   * Updates current subscription state
   */
  protected fun registerPurchases() {
    // Nothing is registered while the activity is finishing.
    if(isFinishing) return;
    // The stored user may still be loading from Room: register once it arrives (never without it).
    if (viewModel.user.value == null) {
      viewModel.user.observe(this, object : Observer<User> {
        override fun onChanged(t: User?) { viewModel.user.removeObserver(this); if (t != null) registerPurchases() }
      })
      return
    }
    if (purchaseList != null) {
      // Each status carries only the SKU. Server validation below fills in the rest.
      val subscriptionList = purchaseList!!.map { purchase ->
        SubscriptionStatus().also { it.sku = purchase.skus[0] }
      }
      billingViewModel.setSubscriptions(subscriptionList)
      // Validate each purchase on the server if the user is logged in
      for (purchase in purchaseList!!) {
        val sku: String = purchase.skus[0]
        val subscriptionToken = purchase.purchaseToken
        Log.i(TAG, "Register purchase with sku: $sku, token: $subscriptionToken")
        run {
          // viewModel is never assigned here, so a subclass must set it before a purchase update
          // arrives.
          val user = viewModel.user.value
          val token = user?.token
          // Without a logged-in user token, the purchase is not validated on the server.
          if (token != null) {
            Log.i(TAG, "creating validateSubscription request")
            if(!isFinishing) {
              subscriptionViewModel.validateSubscription(
                sku,
                subscriptionToken,
                token
              )
            }
          }
        }
      }
      // An empty list means no validation request was sent, so the status is fetched directly
      // instead.
      if(subscriptionList.size == 0) { // if there is no subscriptions then current status might have changed
        loadSubscriptionStatus()
      }
    } else { // purchase list is not available yet
      loadSubscriptionStatus()
    }
  }

  private fun loadSubscriptionStatus() {
    // load current screen updated subscription status in the background
    if(getPaymentScreen() == PaymentScreen.MAIN) {
      val user = viewModel.user.value
      val token = user?.token
      if (token != null) {
        subscriptionViewModel.getSubscriptionStatus(token)
      }
    }
  }

  fun saveSubscriptionStatus(subStatus: com.belberia.adamdateseve.model.SubscriptionStatus) {
    subscriptionViewModel.saveSubscriptionStatus(subStatus)
  }

  /**
   * Query Google Play Billing for existing purchases.
   */
  private fun refreshData() {
    billingClientLifecycle.queryPurchases()
  }

}
