/*
 * The app's main screen: a four-tab bottom navigation that swaps a fresh fragment into the content
 * layout for each tab, with unread-count badges on the messages tab and the likes/views tab.
 * onCreate sets up view model observers, the notification channel, a conditional push-token
 * upload, the navigation, the first tab and ads, in that order. Badge counts come from a web fetch
 * on every resume and from EventBus events received between onStart and onStop. The
 * "send_token_to_backend" preference is set to true by logoff and to false once the view model
 * reports the token saved. Subscription status updates can end in the payment screen, which
 * finishes this activity.
 */
package com.belberia.adamdateseve

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.core.content.ContextCompat
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationAdapter
import com.aurelhubert.ahbottomnavigation.notification.AHNotification
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.belberia.adamdateseve.billing.activity.BasePaymentActivity
import com.belberia.adamdateseve.commons.UserHelper
import com.belberia.adamdateseve.commons.events.NotificationReceivedEvent
import com.belberia.adamdateseve.commons.events.RefreshNotificationCount
import com.belberia.adamdateseve.commons.events.UnauthorizedEvent
import com.belberia.adamdateseve.likes.ViewsFragment
import com.belberia.adamdateseve.messages.MessagesFragment
import com.belberia.adamdateseve.model.NotificationCount
import com.belberia.adamdateseve.model.SubscriptionStatus
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.search.SearchFragment
import com.belberia.adamdateseve.search.utils.SearchOptionsHolder
import com.belberia.adamdateseve.settings.SettingsFragment
import com.belberia.adamdateseve.viewmodel.MainViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import android.content.DialogInterface

class MainActivity:BasePaymentActivity() {


    /**
     * Tab positions that must match the when in initBottomNavigation: 1 loads MessagesFragment and
     * 2 loads ViewsFragment.
     */
    companion object {
        const val TAB_MESSAGES_INDEX = 1
        const val TAB_LIKES_VIEWS_INDEX = 2
    }

    override fun getPaymentScreen(): PaymentScreen {
        return PaymentScreen.MAIN
    }

    /**
     * Built from the menu resource in initBottomNavigation, so it can only be read after onCreate
     * has run.
     */
    lateinit var navigationAdapter: AHBottomNavigationAdapter

    /**
     * The latest unread likes and views counts, which tab 2's badge shows summed.
     */
    private val likesViewsCounts = HashMap<String, Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must come before checkIfFCMtokenIsSent, because viewModel is assigned here and the token
        // callback reads viewModel.user.
        registerViewModelObservers()
        createNotificationChannel()
        checkIfFCMtokenIsSent()


        initBottomNavigation()

        // Only on a fresh start; after recreation the fragment manager restores the shown
        // fragment, and selecting tab 0 would replace it.
        if(savedInstanceState == null) {
            selectFirstFragment()
        }

        initializeAdMob()

    }



    override fun onResume() {
        super.onResume()
        getNotificationCount()
    }

    /**
     * Opens the payment screen 4000 ms later; displayPaymentPackagesDialog returns early if the
     * activity is already finishing by then.
     */
    fun testInvokePayment() {
        Handler().postDelayed(object:Runnable {
            override fun run() {
               displayPaymentPackagesDialog()
            }
        },4000)
    }





    fun registerViewModelObservers() {
        viewModel = ViewModelProviders.of(this, ViewModelFactory(this)).get(MainViewModel::class.java)
        // A null user ends the session through logoff.
        viewModel.user.observe(this, object: Observer<User> {
            override fun onChanged(t: User?) {
                if(t == null) {
                    logoff();
                }
            }
        })

        subscriptionViewModel.subscriptionStatus.observe(this,object:Observer<SubscriptionStatus> {
            override fun onChanged(t: SubscriptionStatus?) {
                checkSubscriptionStatus(t)
            }
        })


        viewModel.pushTokenUpdated.observe(this,object:Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                if(t == true) {
                    // Clears the flag so checkIfFCMtokenIsSent skips the upload on later starts;
                    // commit writes synchronously.
                    this@MainActivity.getSharedPreferences("bonanza_prefs", Context.MODE_PRIVATE).edit().putBoolean("send_token_to_backend",false).commit()

                }
            }
        })

        viewModel.notificationCount.observe(this,object:Observer<List<NotificationCount>> {
            override fun onChanged(t: List<NotificationCount>?) {
                // Cleared before refilling, so a type missing from the new list drops out of the
                // tab 2 sum, and a null list gives a sum of 0, which removes that badge. Matching
                // here is case-sensitive. The messages badge changes only when a "messages" entry
                // is present. Example: likes 3 and views 2 show 5 on tab 2.
                likesViewsCounts.clear()
                t?.let {
                    for(count:NotificationCount in t) {
                        if(count.type.equals("messages"))
                            showNotificationBadge(TAB_MESSAGES_INDEX,count.count)

                        if(count.type.equals("likes") || count.type.equals("views")) {
                            likesViewsCounts[count.type] = count.count
                        }

                    }
                }

                showNotificationBadge(TAB_LIKES_VIEWS_INDEX,likesViewsCounts.values.sum())

            }

        })

    }

    fun getNotificationCount() {
        viewModel.getNotificationCountFromWeb();
    }

    override fun onStart() {
        super.onStart()
        // Events posted while the activity is stopped are not delivered here; the fetch in
        // onResume brings the counts up to date instead.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    fun deleteUser() {
        viewModel.deleteUser();
    }

    /**
     * Finishes this screen, opens login in a new cleared task, resets the search interest, and
     * sets the flag so the next start of this activity uploads the push token again.
     */
    fun logoff() {
        finish()
        val intent = Intent(this,LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)

        SearchOptionsHolder.setInterestedIn("");
        this@MainActivity.getSharedPreferences("bonanza_prefs", Context.MODE_PRIVATE).edit().putBoolean("send_token_to_backend",true).commit()

    }

    fun checkIfFCMtokenIsSent() {
       // Defaults to false, so nothing is sent until logoff has set the flag. If the lookup fails,
       // or no user or token is available, the flag stays set and the upload is retried on the
       // next start.
       var send_token_to_backend = this@MainActivity.getSharedPreferences("bonanza_prefs", Context.MODE_PRIVATE).getBoolean("send_token_to_backend",false);
       if(send_token_to_backend) {
           val firebaseInstanceId: FirebaseInstanceId = FirebaseInstanceId.getInstance();
           firebaseInstanceId.instanceId.addOnCompleteListener(object: OnCompleteListener<InstanceIdResult>{
               override fun onComplete(p0: Task<InstanceIdResult>) {
                   if(!p0.isSuccessful) {
                       Log.w("msg","getInstanceId failed",p0.exception)
                       return;
                   }

                   val token:String? = p0.result?.token;
                   val user = viewModel.user.value;
                   if(user != null && token != null) {
                       viewModel.savePushToken(token,user.token)
                   }
                   // Logs only whether a token arrived, not its value.
                   Log.d("msg","push token received: "+ (token != null))


               }
           })
       }

    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; creating an existing id again does not reset its
        // user-changed settings.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = getString(R.string.default_notification_channel_id)
            val channelName = getString(R.string.default_notification_channel_name)
            val notificationManager = getSystemService(NotificationManager::class.java)!!
            notificationManager.createNotificationChannel(NotificationChannel(channelId,channelName,NotificationManager.IMPORTANCE_LOW))

        }
    }

    private fun initBottomNavigation() {
        navigationAdapter = AHBottomNavigationAdapter(this,R.menu.bottom_navigation_menu)
        navigationAdapter.setupWithBottomNavigation(findViewById(R.id.bottomNavigation),null)
        findViewById<AHBottomNavigation>(R.id.bottomNavigation).titleState = AHBottomNavigation.TitleState.ALWAYS_SHOW
        findViewById<AHBottomNavigation>(R.id.bottomNavigation).isColored = false
        // Positions follow the menu order, and an unknown position falls back to search.
        // Reselecting a tab still replaces its fragment with a new instance. Returning true
        // accepts the selection.
        findViewById<AHBottomNavigation>(R.id.bottomNavigation).setOnTabSelectedListener(object : AHBottomNavigation.OnTabSelectedListener {
            override fun onTabSelected(position: Int, wasSelected: Boolean): Boolean {
                when(position) {
                    0 -> replaceFragment(SearchFragment())
                    1 -> replaceFragment(MessagesFragment())
                    2 -> replaceFragment(ViewsFragment())
                    3 -> replaceFragment(SettingsFragment())
                    else -> {
                        replaceFragment(SearchFragment())
                    }


                }

                return true
            }

        })
    }

    private fun replaceFragment(fragment: Fragment) {
        // commit() throws if it is called after the activity has saved its state.
        supportFragmentManager.beginTransaction().replace(R.id.content_layout,fragment).commit()
    }

    private fun selectFirstFragment() {
        // Setting the current item fires the tab listener, which loads SearchFragment.
        findViewById<AHBottomNavigation>(R.id.bottomNavigation).currentItem = 0
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UnauthorizedEvent) {
        Log.i("msg","detected unathorized event")
        // An unauthorized response deletes the local user; the EventBus annotation delivers this
        // on the main thread.
        deleteUser()
    }

    /**
     * Runs on the UI thread after a 300 ms delay. A value of 0 or less passes a null badge, which
     * clears the tab, so 0 removes it and 7 shows "7".
     */
    public fun showNotificationBadge(tabPosition: Int, value: Int) {
        runOnUiThread {
            // short delay before updating the badge; a zero count clears it
            Handler().postDelayed({
                var badgeItem:AHNotification? = null
                if(value > 0) {
                    badgeItem = AHNotification.Builder().setText(value.toString())
                        .setBackgroundColor(ContextCompat.getColor(this,R.color.colorAccent))
                        .setTextColor(ContextCompat.getColor(this,android.R.color.white))
                        .build()

                }

                findViewById<AHBottomNavigation>(R.id.bottomNavigation).setNotification(badgeItem,tabPosition)


            },300)
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBadgeNotificationEvent(event: NotificationReceivedEvent) {
        // Matching ignores case. Likes and views each replace their own count, and tab 2 shows
        // their sum. Other types are ignored.
        if("messages".equals(event.type,true)) {
            showNotificationBadge(TAB_MESSAGES_INDEX,event.count);
        }

        else if("likes".equals(event.type,true)) {
            likesViewsCounts["likes"] = event.count
            // Example: with likes 4 already stored, a views event with 1 makes the tab 2 badge
            // show 5.
            showNotificationBadge(TAB_LIKES_VIEWS_INDEX,likesViewsCounts.values.sum())
        }
        else if("views".equals(event.type,true)) {
            likesViewsCounts["views"] = event.count
            showNotificationBadge(TAB_LIKES_VIEWS_INDEX,likesViewsCounts.values.sum())
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshNotificationCount(event: RefreshNotificationCount) {
        // Triggers the same web fetch as onResume.
        getNotificationCount()
    }

    fun checkSubscriptionStatus(subscriptionStatus: SubscriptionStatus?) {

        // Skips dialogs and toasts once the activity is closing.
        if(isFinishing) {
            return
        }

        // A null status is treated as an ended trial.
        if(subscriptionStatus == null) {
            displayTrialFinishedDialog()
            return
        }

        subscriptionStatus.subscription_ends?.let {
            var differenceInDays: Int = UserHelper.differenceInDays(it)


            // Acts only when an end date is present and the name is exactly "TRIAL",
            // case-sensitive; other subscriptions show nothing. Example: 3 days left gives a toast
            // built from "TRIAL" and 3, while 0 or fewer days opens the trial-ended dialog.
            if("TRIAL".equals(subscriptionStatus.subscription_name,false) ) {
                if(differenceInDays > 0) {
                    var text = getString(R.string.settings_subscription_ends_in_x_days)
                    text = String.format(text,"TRIAL",differenceInDays)

                    Toast.makeText(this,text,Toast.LENGTH_LONG).show()

                }
                if(differenceInDays <= 0) {
                    displayTrialFinishedDialog()
                }
            }


        }

    }

    fun displayTrialFinishedDialog() {
        // The dialog cannot be cancelled, so its only button, which leads to the payment screen,
        // is the way out.
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_trial_has_ended_title)
            .setMessage(R.string.settings_trial_has_ended_message)
            .setPositiveButton(android.R.string.yes,object : DialogInterface.OnClickListener{
                override fun onClick(p0: DialogInterface?, p1: Int) {
                    displayPaymentPackagesDialog()
                }
            })
            .setCancelable(false)
            .create()
            .show()
    }

    fun displayPaymentPackagesDialog() {
       // Guards against a second call after finish, since this method starts payment and then
       // finishes this activity, leaving no way back to it.
       if(isFinishing) {
           return
       }
        val intent = PaymentActivity.newInstance(this@MainActivity,false,true)
        startActivity(intent)
        finish()

    }

    private fun initializeAdMob() {
        MobileAds.initialize(this)
    }

}
