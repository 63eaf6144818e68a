/*
 * Runs the subscription purchase screen: three buttons each start buying one package through
 * billingViewModel, and prices fill in as billingClientLifecycle publishes SKU details. onCreate
 * reads the two intent flags before building the toolbar, because initActionbar and
 * updateBackButton depend on them. Two observers decide how the screen is left: a null user sends
 * the app to LoginActivity, and a non-null subscription status shows a toast and opens
 * MainActivity. viewModel, billingViewModel, subscriptionViewModel and billingClientLifecycle are
 * not declared in this class; viewModel is assigned in initViewModels.
 */
package com.belberia.adamdateseve

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.android.billingclient.api.SkuDetails
import com.belberia.adamdateseve.billing.activity.BasePaymentActivity
import com.belberia.adamdateseve.model.SubscriptionStatus
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.search.utils.SearchOptionsHolder
import com.belberia.adamdateseve.viewmodel.MainViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory

class PaymentActivity : BasePaymentActivity() {

    override fun getPaymentScreen(): PaymentScreen {
        return PaymentScreen.PAYMENT
    }

    companion object {
        const val EXTRA_SHOW_BACK_BUTTON = "show_back_button"
        const val EXTRA_SHOW_HOME_BUTTON = "show_home_button"
        /**
         * Builds the launch intent; onCreate treats either flag as true when its extra is absent.
         */
        fun newInstance(
            context: Context,
            showBackButton: Boolean,
            showHomeButton: Boolean
        ): Intent {
            val intent = Intent(context, PaymentActivity::class.java)
            intent.putExtra(EXTRA_SHOW_BACK_BUTTON, showBackButton)
            intent.putExtra(EXTRA_SHOW_HOME_BUTTON, showHomeButton)
            return intent
        }
    }

    /**
     * Holds the last package number passed to tryPurchasePackage, normally 1, 2 or 3.
     */
    var selectedPackageIndex = 0
    var showBackButton = true
    var showHomeButton = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        showBackButton = intent.getBooleanExtra(EXTRA_SHOW_BACK_BUTTON, true)
        showHomeButton = intent.getBooleanExtra(EXTRA_SHOW_HOME_BUTTON, true)
        // initActionbar must run after the flags are read, since it checks showHomeButton.
        initActionbar()
        initListeners()
        initViewModels()
        initPurchaseListener()
        updateBackButton()
    }

    /**
     * Each new map of SKU details hides the progress bar and rewrites the matching price labels.
     */
    fun initPurchaseListener(){
        billingClientLifecycle.skusWithSkuDetails.observe(this, Observer{
            data -> updatePackagePrices(data)
        })
    }

    fun updatePackagePrices(data: Map<String,SkuDetails>){
        displayPaymentProgress(false)
        updateSubscriptionPrices(data)
    }

    fun initActionbar(){
        findViewById<AppCompatImageView>(R.id.imageBack).visibility = View.VISIBLE
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.payment_purchase_title)
        findViewById<AppCompatImageView>(R.id.imageBack).setOnClickListener {
            onBackPressed()
        }
        // When shown, the user icon is replaced by a logout icon, and tapping it calls deleteUser.
        // The user observer in initViewModels calls logoff once the user becomes null.
        if(showHomeButton) {
            findViewById<AppCompatImageView>(R.id.imageUser).setVisibility(View.VISIBLE)
            findViewById<AppCompatImageView>(R.id.imageUser).setImageResource(R.drawable.ic_logout)
            findViewById<AppCompatImageView>(R.id.imageUser).setOnClickListener(View.OnClickListener {
                deleteUser()
            })
        }
    }

    fun updateBackButton(){
        // An arrow icon is used when going back is allowed, otherwise a close icon; both call
        // onBackPressed.
        findViewById<AppCompatImageView>(R.id.imageBack).setImageResource(if (showBackButton) R.drawable.ic_arrow_back else R.drawable.ic_close_black)
    }

    fun initViewModels() {
        viewModel = ViewModelProviders.of(this, ViewModelFactory(this)).get(MainViewModel::class.java)

        viewModel.user.observe(this, Observer<User> {
            if (it == null) {
                logoff()
            }
        })

        subscriptionViewModel.subscriptionStatus.observe(this, Observer<SubscriptionStatus> {
            if (it != null) {
                displaySubscriptionSavedMessage()
            }
        })
    }

    /**
     * Safe calls skip any package button that the layout lacks.
     */
    fun initListeners(){
        findViewById<Button>(R.id.button_subscribe_package_1)?.setOnClickListener {
            tryPurchasePackage(1)
        }

        findViewById<Button>(R.id.button_subscribe_package_2)?.setOnClickListener {
            tryPurchasePackage(2)
        }

        findViewById<Button>(R.id.button_subscribe_package_3)?.setOnClickListener {
            tryPurchasePackage(3)
        }
    }

    fun displayPaymentProgress(visible: Boolean) {
        // The progress bar and the content swap visibility. INVISIBLE keeps their layout space, so
        // the screen does not jump.
        findViewById<ProgressBar>(R.id.progressPaymentPackagesDialog)?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.layoutPaymentPackagesContent)?.visibility = if (visible) View.INVISIBLE else View.VISIBLE
    }

    fun tryPurchasePackage(packageIndex: Int) {
        selectedPackageIndex = packageIndex
        // An index outside 1 to 3 is still stored in selectedPackageIndex but starts no purchase.
        when (packageIndex) {
            1 -> {
                billingViewModel.buy1MonthSubscription()
            }
            2 -> {
                billingViewModel.buy3MonthsSubscription()
            }
            3 -> {
                billingViewModel.buy6MonthsSubscription()
            }
        }
    }

    fun displaySubscriptionSavedMessage() {
        // The isFinishing check stops a second status emission from showing the toast again and
        // starting another MainActivity.
        if (!isFinishing) {
            Toast.makeText(this, R.string.settings_successful_subscription, Toast.LENGTH_LONG).show()
            finish()
            val packagesIntent = Intent(this, MainActivity::class.java)
            startActivity(packagesIntent)
        }
    }

    fun updateSubscriptionPrices(subscriptions: Map<String,SkuDetails>){
        // Matches SKU ids case-insensitively, so "3_MONTHS" fills the three-month label. Unknown
        // ids are ignored, and a label whose SKU is missing from the map keeps its previous text.
        subscriptions.entries.forEach {
            val price =it.value.price
            if(it.value.sku.equals("1_month",ignoreCase = true)){
                    findViewById<TextView>(R.id.text_package_1_month_price).text = price
            }else if(it.value.sku.equals("3_months",ignoreCase = true)){
                findViewById<TextView>(R.id.text_package_3_months_price).text = price
            }else if(it.value.sku.equals("6_months",ignoreCase = true)){
                findViewById<TextView>(R.id.text_package_6_months_price).text = price
            }
        }
    }

    fun deleteUser() {
        viewModel.deleteUser()
    }

    fun logoff() {
        finish()
        val intent = Intent(this, LoginActivity::class.java)
        // CLEAR_TOP together with NEW_TASK brings up the login screen in place of existing
        // activities rather than stacking it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        // Clears the stored search preference and marks the push token to be sent again. commit
        // writes synchronously, before the method returns.
        SearchOptionsHolder.setInterestedIn("")
        getSharedPreferences("bonanza_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("send_token_to_backend", true)
            .commit()
    }
}
