/*
 * Shows the user's settings screen with name, photo and subscription status, plus actions to edit
 * the profile, log off, delete the account, buy or cancel a subscription, and open notification
 * settings or web pages. onViewCreated attaches click listeners and subscribes to
 * SettingsViewModel and SubscriptionViewModel. onResume calls loadData, which shows the spinner
 * and asks SettingsViewModel for the user. When the user arrives, name and photo are filled in and
 * the subscription status is requested. That status decides the payment row's text and tap action.
 * A deleted profile sends the app to LoginActivity, and a cancelled subscription reloads the
 * status and shows a toast.
 */
package com.belberia.adamdateseve.settings

import android.graphics.Typeface
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.belberia.adamdateseve.LoginActivity
import com.belberia.adamdateseve.PaymentActivity
import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.UpdateProfileActivity
import com.belberia.adamdateseve.commons.BaseFragment
import com.belberia.adamdateseve.commons.UserHelper
import com.belberia.adamdateseve.commons.events.UnauthorizedEvent
import com.belberia.adamdateseve.model.SubscriptionStatus
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.viewmodel.SettingsViewModel
import com.belberia.adamdateseve.viewmodel.SubscriptionViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.Locale

class SettingsFragment : BaseFragment() {

    /**
     * Set in initViewModelObservers only when the fragment has an activity. Every later use
     * assumes it was set, so reaching it before then throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: SettingsViewModel
    /**
     * Assigned in the same call as viewModel, after the SettingsViewModel observers are
     * registered. loadSubscriptionStatus and the cancel observer both rely on it.
     */
    lateinit var subscriptionViewModel: SubscriptionViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * registerListeners looks views up with requireView(), which only works from here on. Both
     * calls must finish before onResume, because loadData reads the lateinit viewModel set in
     * initViewModelObservers.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerListeners()
        initViewModelObservers()
    }

    override fun onResume() {
        super.onResume()
        // Reloads the user on every resume, so coming back from the profile editor or the payment
        // screen shows current data.
        loadData()
    }

    override fun onPause() {
        super.onPause()
        // Restores the content view when leaving. loadData shows the spinner again on the next
        // resume, and the user observer hides it once data arrives.
        showProgress(false)
    }

    fun initViewModelObservers() {
        activity?.let {
            viewModel = ViewModelProviders
                .of(this, ViewModelFactory(it))
                .get(SettingsViewModel::class.java)

            // Every emission ends the loading state. A null user only hides the spinner, while a
            // real user also triggers the subscription request and fills in name and photo.
            viewModel.user.observe(viewLifecycleOwner, Observer<User>{
                showProgress(false)
                if (it != null){
                    loadSubscriptionStatus()
                    displayUserData()
                }
            })
            // Only a true value acts; null and false are ignored.
            viewModel.userProfileDeleted.observe(viewLifecycleOwner, Observer<Boolean> {
                if (it != null && it){
                    closeScreen()
                }
            })
            // Observers tied to this fragment's view get values only once it is started, which is
            // after onViewCreated. So subscriptionViewModel, assigned below in the same call, is
            // already set when this callback runs.
            viewModel.userSubscriptionStopped.observe(viewLifecycleOwner, Observer<Boolean> {
                // On true, it requests the status twice: once through loadSubscriptionStatus, and
                // once with the loaded user's token if there is one. It then shows the cancelled
                // toast.
                if (it != null && it){
                    loadSubscriptionStatus()
                    viewModel.user.value?.let { user ->
                        subscriptionViewModel.getSubscriptionStatus(user.token) // update status
                    }
                    displayToast(R.string.settings_subscription_cancelled)
                }
            })

            subscriptionViewModel = ViewModelProviders
                .of(this, ViewModelFactory(it))
                .get(SubscriptionViewModel::class.java)

            // Each status change rewrites both the payment row's text and its click handler.
            subscriptionViewModel.subscriptionStatus.observe(viewLifecycleOwner, Observer<SubscriptionStatus>{
                displaySubscriptionData(it)
            })
        }
    }

    /**
     * Chooses one of three texts. A TRIAL with an end date gives the ended message when the day
     * difference is negative, otherwise days left (a difference of 3 fills the ends-in text with
     * 3). A TRIAL with no end date and every other plan get the subscribed-to-package text.
     * Tapping a TRIAL row opens the payment screen, and any other row opens the cancel dialog. A
     * null status leaves the row as it was.
     */
    fun displaySubscriptionData(subscriptionStatus: SubscriptionStatus?) {
        subscriptionStatus?.let {
            // With the literal first, a null subscription_name just compares as not equal.
            if ("TRIAL".equals(it.subscription_name)) {
                var statusText = ""
                if (it.subscription_ends != null) {
                    // A difference of exactly zero is not treated as expired and takes the
                    // days-left branch.
                    val diffInDays = UserHelper.differenceInDays(it.subscription_ends!!)
                    if (diffInDays < 0) {
                        // has expired
                        val df = SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault())
                        val expiredDate = df.format(it.subscription_ends!!)
                        statusText = String.format(getString(R.string.settings_subscription_has_ended_in), it.subscription_name, expiredDate)
                    }
                    else{
                        statusText = String.format(getString(R.string.settings_subscription_ends_in_x_days), it.subscription_name, diffInDays)
                    }
                }
                else {
                    val subscriptionText = getString(UserHelper.getSubscriptionName(it))
                    statusText = String.format(getString(R.string.settings_subscription_to_package), subscriptionText)
                }

                val description = getString(R.string.settings_subscription_packages_description)
                // In the TRIAL branch the description is always shown, so the smaller italic
                // styling always applies.
                val statusDescription = createPurchaseText(statusText, description, true)

                val textView = requireView().findViewById<TextView>(R.id.text_payment_status)
                textView.text = statusDescription
                requireView().findViewById<TextView>(R.id.text_payment_status).setOnClickListener(object :
                    View.OnClickListener {

                    override fun onClick(v: View?) {
                        displayPaymentPackagesDialog()
                    }

                })
            }
            else {
                val subscriptionText = getString(UserHelper.getSubscriptionName(it))
                val statusText =
                    String.format(getString(R.string.settings_subscription_to_package), subscriptionText)
                val statusDescription = createPurchaseText(statusText, getString(R.string.settings_subscription_cancel_description), true)

                val textView = requireView().findViewById<TextView>(R.id.text_payment_status)
                textView.text = statusDescription
                requireView().findViewById<TextView>(R.id.text_payment_status).setOnClickListener(object :
                    View.OnClickListener {

                    override fun onClick(v: View?) {
                        displayCancelSubscriptionDialog()
                    }

                })
            }
        }
    }

    /**
     * Returns the title, then a newline and the description if displayDescription is set.
     * Everything after the title is shown at 90% size, and also in italic when the description is
     * included. For example, a 10-character title plus "abc" gives 14 characters, and the spans
     * cover 10 to 14, including the newline. With displayDescription false, the size span covers
     * an empty range and changes nothing.
     */
    fun createPurchaseText(subscriptionTitle : String, subscriptionDescription: String, displayDescription : Boolean): SpannableStringBuilder {
        val strBuilder = SpannableStringBuilder(subscriptionTitle)
        if (displayDescription){
            strBuilder.append("\n" + subscriptionDescription)
        }

        val titleLength = subscriptionTitle.length

        val smallSizeSpan = RelativeSizeSpan(0.9f) // 90%
        val italicSpan = StyleSpan(Typeface.ITALIC)
        // Exclusive on both ends, so text later inserted at either edge is not styled.
        strBuilder.setSpan(smallSizeSpan, titleLength, strBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (displayDescription){
            strBuilder.setSpan(italicSpan, titleLength, strBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return strBuilder
    }

    /**
     * Needs subscriptionViewModel to be assigned, which holds once initViewModelObservers has run
     * with an activity.
     */
    fun loadSubscriptionStatus() {
        subscriptionViewModel.loadSubscriptionStatus()
    }

    fun closeScreen() {
        activity?.let {
            // Starts the login screen and then finishes the host activity, so Back does not return
            // to settings for a deleted profile.
            val intent = Intent(it, LoginActivity::class.java)
            startActivity(intent)
            it.finish()
        }
    }

    fun loadData(){

        showProgress(true)

        // The result comes back through the user observer, which hides the spinner again.
        viewModel.loadUser()
    }

    /**
     * Reads the latest user from the view model rather than taking a parameter. If no user is
     * loaded, it does nothing.
     */
    fun displayUserData() {

        // The photo is fetched asynchronously. Its callback goes through the nullable view, so a
        // result that arrives after the view is gone is dropped. Any failure gives a null bitmap
        // and shows the default picture; the error itself is ignored.
        viewModel.user.value?.let {user ->
            //set username
            requireView().findViewById<TextView>(R.id.textUsername).text = user.name

            //set user photo
            Ion.with(context)
                .load(user.photo)
                .withBitmap()
                .asBitmap()
                .setCallback(FutureCallback { e, bitmap ->

                    if(bitmap == null){
                        //load default user photo
                        view?.findViewById<CircleImageView>(R.id.imageUser)?.setImageResource(R.drawable.no_photo)
                    }
                    else{
                        //set image bitmap
                        view?.findViewById<CircleImageView>(R.id.imageUser)?.setImageBitmap(bitmap)
                    }
                })
        }
    }

    /**
     * Each view is looked up once here with requireView, so every ID must exist in
     * fragment_settings or this throws. Both the photo and the name open the profile editor.
     */
    fun registerListeners() {

        requireView().findViewById<TextView>(R.id.buttonDeleteAccount).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                tryDeleteAccount()
            }
        })
        requireView().findViewById<CircleImageView>(R.id.imageUser).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                editMyProfile()
            }
        })
        requireView().findViewById<TextView>(R.id.textUsername).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                editMyProfile()
            }
        })
        requireView().findViewById<TextView>(R.id.textLogoff).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                logoff()
            }

        })
        requireView().findViewById<TextView>(R.id.text_notification_settings).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                displayNotificationSettings()
            }

        })

        requireView().findViewById<TextView>(R.id.text_privacy_policy).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                displayPrivacyPolicy()
            }

        })

        requireView().findViewById<TextView>(R.id.text_terms_of_service).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                displayTOS()
            }
        })
    }

    fun logoff() {
        // Only posts an UnauthorizedEvent on the default EventBus. Subscribers to that event
        // handle the sign-out; nothing here clears state.
        org.greenrobot.eventbus.EventBus.getDefault().post(UnauthorizedEvent())
    }

    fun tryDeleteAccount() {
        activity?.let {
            // The profile is deleted only after the user confirms; No just closes the dialog. The
            // outcome returns through userProfileDeleted, which closes the screen.
            AlertDialog.Builder(it)
                .setTitle(R.string.settings_delete_profile_title)
                .setMessage(R.string.settings_delete_profile_message)
                .setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        deleteUserProfile()
                    }
                })
                .setNegativeButton(android.R.string.no, null).create().show()
        }
    }

    private fun deleteUserProfile() {
        viewModel.deleteProfile()
    }

    private fun cancelSubscription() {
        viewModel.cancelSubscription()
    }

    fun editMyProfile() {
        // Opens the editor only once a user has loaded, so taps during the first load are ignored.
        viewModel.user.value?.let {
            showEditProfileScreen()
        }
    }

    fun showEditProfileScreen() {
        context?.let{
            val intent = Intent(it, UpdateProfileActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Progress bar and content are always toggled opposite each other. It uses requireView, so
     * calling it when the fragment has no view throws.
     */
    fun showProgress(progressVisible: Boolean) {
        val progress = requireView().findViewById<ProgressBar>(R.id.progressSettings)
        progress.visibility = if(progressVisible)
            View.VISIBLE
        else
            View.INVISIBLE

        val settingsLayout = requireView().findViewById<ScrollView>(R.id.layoutSettings)
        settingsLayout.visibility = if(progressVisible)
            View.INVISIBLE
        else
            View.VISIBLE
    }

    /**
     * Both policy pages go through displayWebPage, so on a device with no app that handles the
     * link the tap does nothing.
     */
    fun displayPrivacyPolicy() {
        val privacyPolicyUrl = "https://www.datingapp.example/privacy-policy.html"
        displayWebPage(privacyPolicyUrl)
    }

    fun displayTOS(){
        val tosUrl = "https://www.datingapp.example/terms-of-service.html"
        displayWebPage(tosUrl)
    }

    fun displayWebPage(webpage : String) {
        startActivityIfResolved(Intent(Intent.ACTION_VIEW, Uri.parse(webpage)))
    }

    fun displayNotificationSettings() {
        activity?.let {
            // Opens the system notification settings page for this app's own package.
            startActivityIfResolved(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, it.packageName))
        }
    }

    fun startActivityIfResolved(intent: Intent) {
        activity?.let {
            // Without this check, a device with no app for the intent would throw
            // ActivityNotFoundException. Here the tap just does nothing.
            if (intent.resolveActivity(it.packageManager) != null) {
                startActivity(intent)
            }
        }
    }

    fun displayPaymentPackagesDialog() {
        activity?.let {
            // Does not start the payment screen while the activity is finishing.
            if (!it.isFinishing) {
                val intent = PaymentActivity.newInstance(it, true, false)
                startActivity(intent)
            }
        }
    }

    fun displayCancelSubscriptionDialog() {
        activity?.let {
            // Cancelling happens only on Yes. The result comes back through
            // userSubscriptionStopped, which refreshes the status and shows a toast.
            AlertDialog.Builder(it)
                .setTitle(R.string.settings_subscription_cancel_title)
                .setMessage(R.string.settings_subscription_cancel_message)
                .setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        cancelSubscription()
                    }
                })
                .setNegativeButton(android.R.string.no, null).create().show()
        }
    }


}
