/*
 * Shows another user's profile (a photo pager, a description and a banner ad), with buttons to
 * open a chat or report the user. onCreate reads the participant from the launch intent, then
 * wires the adapter, the view model and the click listeners. When the view model's user value
 * emits, the remote user's details are fetched by id. A remoteUser emission hides the spinner and
 * fills the views, or closes the screen if it is null. A userSecretQuestion emission opens a
 * question dialog that cannot be dismissed. While the screen is started, an answered-question
 * event on EventBus triggers a fresh fetch.
 */
package com.belberia.adamdateseve

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.belberia.adamdateseve.commons.activity.BaseSocketActivity
import com.belberia.adamdateseve.commons.events.UserAnsweredQuestionEvent
import com.belberia.adamdateseve.commons.user_question.UserQuestionFragment
import com.belberia.adamdateseve.model.BaseUser
import com.belberia.adamdateseve.model.MatchedUser
import com.belberia.adamdateseve.model.MessageUser
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.user.ReportUserFragment
import com.belberia.adamdateseve.user.UserPhotoAdapter
import com.belberia.adamdateseve.viewmodel.UserDetailsViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory
import kotlinx.android.synthetic.main.activity_user_details.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserDetailsActivity : BaseSocketActivity() {

    lateinit var adapter: UserPhotoAdapter

    lateinit var viewModel: UserDetailsViewModel

    var remoteParticipant: BaseUser? = null

    companion object {

        const val REMOTE_PARTICIPANT = "remote_participant"

        /**
         * Both overloads store the participant under the same key. displayChatScreen later checks
         * its concrete type, so only a MessageUser or a MatchedUser can open a chat.
         */
        fun instance(context: Context, remoteParticipant: MessageUser): Intent {
            val intent = Intent(context, UserDetailsActivity::class.java)
            intent.putExtra(REMOTE_PARTICIPANT, remoteParticipant)
            return intent
        }

        fun instance(context: Context, remoteParticipant: MatchedUser): Intent {
            val intent = Intent(context, UserDetailsActivity::class.java)
            intent.putExtra(REMOTE_PARTICIPANT, remoteParticipant)
            return intent
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_details)

        imageBack.visibility = View.VISIBLE
        // The extra is required: a missing extra makes this cast throw. It must run before the
        // init calls, because they read remoteParticipant.
        remoteParticipant = intent?.getSerializableExtra(REMOTE_PARTICIPANT) as BaseUser

        initActionbar()
        initAdapter()
        initViewModel()
        initClickListeners()
        loadAd()
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop keeps EventBus registration balanced, so
        // events arrive only while the screen is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    fun initActionbar() {
        toolbar_title.text = remoteParticipant?.name

        // display report user option
        imageUser.visibility = View.VISIBLE
        imageUser.setImageResource(R.drawable.ic_report_user)
    }

    fun initViewModel() {
        // The spinner stays up until remoteUser emits, or until displayUserNotExist closes the
        // screen.
        displayProgress(true)

        viewModel = ViewModelProviders.of(this, ViewModelFactory(this))
            .get(UserDetailsViewModel::class.java)

        // The details fetch is started only by this observer firing, not directly by onCreate.
        viewModel.user.observe(this, Observer { loadUserDetails() })
        viewModel.remoteUser.observe(this, Observer { user ->
            displayProgress(false)
            displayUserDetails(user)
        })
        viewModel.userSecretQuestion.observe(this, Observer { question ->
            displayAnswerQuestionDialog(question)
        })
    }

    fun loadUserDetails() {
        displayProgress(true)
        // If the participant has no id, nothing is requested and the spinner stays visible.
        remoteParticipant?.id?.let { viewModel.loadUserDetails(it) }
    }

    fun displayProgress(visible: Boolean) {
        // INVISIBLE rather than GONE keeps the details layout's space while the spinner shows.
        layout_user_details.visibility = if (visible) View.INVISIBLE else View.VISIBLE
        progress.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun displayUserDetails(user: User?) {
        if (user != null) {
            // For example, three photos give three pager URLs and a visible indicator. No photos
            // and an empty profile photo give the single URL "", so there is one page and the
            // indicator is hidden.
            var imagesUrls = user.photos?.map { photo -> photo.full_image }

            // fall back to the profile photo, or an empty placeholder, when there is no gallery
            if (imagesUrls.isNullOrEmpty()) {
                imagesUrls = arrayListOf("")
                if (!TextUtils.isEmpty(user.photo)) {
                    imagesUrls = arrayListOf(user.photo!!)
                }
            }

            adapter.setImages(imagesUrls)
            // user description
            textView_description.text = user.description

            textView_description.visibility = if (!TextUtils.isEmpty(user.description)) {
                View.VISIBLE
            } else {
                View.GONE
            }

            indicator_user_images.visibility = if (imagesUrls.size > 1) {
                View.VISIBLE
            } else {
                View.GONE
            }

        }

        // A null user means the lookup found nobody, so the screen shows a toast and closes.
        if (user == null) {
            displayUserNotExist()
        }
    }

    fun displayUserNotExist() {
        Toast.makeText(this, R.string.general_user_not_exist, Toast.LENGTH_LONG).show()
        finish()
    }

    fun initAdapter() {
        adapter = UserPhotoAdapter(applicationContext)
        pager_user_images.adapter = adapter

        indicator_user_images.setViewPager(pager_user_images)
        // The photos come later through setImages, so the indicator follows the adapter's changes.
        adapter.registerDataSetObserver(indicator_user_images.dataSetObserver)
    }

    fun initClickListeners() {
        buttonSendMessage.setOnClickListener { displayChatScreen() }
        imageBack.setOnClickListener { finish() }
        imageUser.setOnClickListener { reportUser() }
    }

    fun displayChatScreen() {
        // The extra is read again instead of using remoteParticipant because ChatActivity.instance
        // needs the concrete subtype. Any other BaseUser subtype does nothing.
        val participant = intent?.getSerializableExtra(REMOTE_PARTICIPANT)

        if (participant is MatchedUser) {
            startActivity(ChatActivity.instance(this, participant))
        } else if (participant is MessageUser) {
            startActivity(ChatActivity.instance(this, participant))
        }
    }

    fun reportUser() {
        if (isFinishing) {
            return
        }

        // Any existing report dialog is removed in the same transaction, so repeated taps leave a
        // single dialog. The back-stack entry lets Back dismiss it. The transaction is committed
        // only by show, so a null id leaves it unused.
        val ft = supportFragmentManager.beginTransaction()
        val prev = supportFragmentManager.findFragmentByTag("user_report_dialog")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)

        // create and show  dialog fragment
        remoteParticipant?.id?.let { userId ->
            val dialogFragment = ReportUserFragment.newInstance(userId)
            dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.PurchaseDialog)
            dialogFragment.show(ft, "user_report_dialog")
        }
    }

    fun displayAnswerQuestionDialog(question: String) {
        if (isFinishing) {
            return
        }

        // This follows the same remove, back-stack and show pattern as reportUser, under its own
        // tag.
        val ft = supportFragmentManager.beginTransaction()
        val prev = supportFragmentManager.findFragmentByTag("user_question_dialog")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)

        // create and show  dialog fragment
        remoteParticipant?.id?.let { userId ->
            val dialogFragment = UserQuestionFragment.newInstance(userId, question)
            dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.PurchaseDialog)
            // The user cannot dismiss the dialog by tapping outside it or pressing Back. The only
            // ways out are to answer or to trigger onCancelled, which closes this screen.
            dialogFragment.isCancelable = false
            dialogFragment.show(ft, "user_question_dialog")

            dialogFragment.userQuestionListener = object : UserQuestionFragment.UserQuestionListener {
                override fun onCancelled() {
                    closeScreenAfterCancelledQuestion()
                }

            }
        }
    }

    fun closeScreenAfterCancelledQuestion() {
        Toast.makeText(this, R.string.user_question_dialog_cancelled, Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * MAIN delivery is needed because loadUserDetails changes view visibility.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UserAnsweredQuestionEvent) {
        // After an answer, the details are fetched again and the spinner shows until remoteUser
        // emits.
        Log.i("msg", "detected user answered to secret question event")
        loadUserDetails()
    }

    private fun loadAd() {
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        // The ad view is shown only once an ad has actually loaded. If loading fails, it keeps its
        // layout visibility.
        adView.adListener = object : AdListener() {

            override fun onAdLoaded() {
                super.onAdLoaded()
                adView.visibility = View.VISIBLE
            }
        }
    }

}
