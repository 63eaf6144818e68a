/*
 * This is the login screen. It offers Google, Facebook and email sign-in, then sends the user
 * either to the main screen or to registration. On creation it sets up the buttons and the view
 * model, then shows progress while it asks the view model for the current user. Each social
 * sign-in stores its token and type in the pending fields before calling loginViaSocial. The user
 * observer then opens the main screen when a user arrives. If the result is null and a pending
 * token exists, it opens registration with that token instead.
 */
package com.belberia.adamdateseve

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProviders
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.registration.RegistrationOptions
import com.belberia.adamdateseve.search.utils.SearchOptionsHolder
import com.belberia.adamdateseve.viewmodel.LoginViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory

class LoginActivity : AppCompatActivity() {

    private var callbackManager: CallbackManager? = null
    private val RC_SIGN_IN: Int = 5556
    private var googleSignInClient: GoogleSignInClient? = null
    private val EMAIL = "email"
    private lateinit var viewModel: LoginViewModel
    /**
     * Set just before loginViaSocial so that a null user result can be turned into a registration
     * with the same token and provider. On the Google path these fields are written from the
     * background task.
     */
    var pendingToken: String? = null
    var pendingRegistrationType:RegistrationOptions.RegistrationType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initGoogleButton()
        initFacebookButton()
        initEmailButton()
        // initViewModel must run before checkedLoggedIn because viewModel is lateinit. The button
        // callbacks only reach viewModel later, when a button is tapped.
        initViewModel()
        checkedLoggedIn()
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this, ViewModelFactory(this)).get(LoginViewModel::class.java)
        // A null user on the first check, with nothing pending, only hides the progress so the
        // sign-in buttons reappear.
        viewModel.user.observe(this, androidx.lifecycle.Observer {
            if (it != null) {
                initInterestedIn(it)
                openMainScreen()
            }
            else {
                showProgress(false)
                if (pendingToken != null && pendingRegistrationType != null)
                    displayRegistrationScreen(pendingToken!!, pendingRegistrationType!!)
            }
        })

        // A null loading value is ignored, so the progress keeps its last state.
        viewModel.loadingVisibility.observe(this, androidx.lifecycle.Observer {it?.let { showProgress(it) } })
    }

    private fun initEmailButton() {
        val button = findViewById<AppCompatButton>(R.id.button_email_login)
        button.setOnClickListener {
            startActivity(Intent(this, EmailLoginActivity::class.java))
        }
    }

    private fun initGoogleButton() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)
        val google_sign_in_button = findViewById<SignInButton>(R.id.button_google_signin)
        google_sign_in_button.setOnClickListener {
            signIn()
        }
    }

    private fun signIn() {
        val signInIntent = googleSignInClient?.getSignInIntent()
        // The request code is checked again in onActivityResult to tell the Google result apart
        // from other results.
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    private fun initFacebookButton() {
        callbackManager = CallbackManager.Factory.create();
        findViewById<LoginButton>(R.id.button_facebook_signin).setReadPermissions(listOf(EMAIL))
        findViewById<LoginButton>(R.id.button_facebook_signin).registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                val token = loginResult.accessToken.token
                pendingToken = token
                pendingRegistrationType = RegistrationOptions.RegistrationType.FACEBOOK;
                // The provider name is sent in lower case, so FACEBOOK becomes "facebook".
                viewModel.loginViaSocial(token, RegistrationOptions.RegistrationType.FACEBOOK.toString().toLowerCase())
            }

            override fun onCancel() {
            }

            override fun onError(exception: FacebookException) {
            }
        })

        // Runs once at creation and clears any earlier Facebook session, so a tap on the button
        // goes through the Facebook login flow again.
        LoginManager.getInstance().logOut()
    }

    private fun displayRegistrationScreen(token: String, registrationType : RegistrationOptions.RegistrationType) {
        // Skips the step if this screen is already closing, so registration is not started on top
        // of an exit already in progress.
        if (isFinishing) return
        val options = RegistrationOptions.Builder(registrationType)
            .withToken(token)
            .create()
        startActivity(RegistrationActivity.withOptions(this, options))
        // Finishing removes the login screen from the back stack. The same applies in
        // openMainScreen.
        this.finish()
    }

    private fun checkedLoggedIn() {
        showProgress(true)
        viewModel.getUser()
    }

    private fun openMainScreen() {
        startActivity(Intent(this, MainActivity::class.java))
        this.finish()
    }

    private fun initInterestedIn(user: User) {
        // An interest already held by SearchOptionsHolder is kept. The user's value, or "f" when
        // it is null, is stored only when the holder is empty.
        if (!TextUtils.isEmpty(SearchOptionsHolder.interestedIn))
            return

        SearchOptionsHolder.setInterestedIn(user.interested_in ?: "f")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result goes to the Facebook callback manager first, which delivers it to the
        // registered FacebookCallback. Google results are picked out by request code 5556.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task)
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        // GoogleAuthUtil.getToken is a blocking call that must not run on the main thread, so the
        // whole exchange runs on an AsyncTask executor.
        AsyncTask.execute {
            try {
                // getResult throws ApiException when Google sign-in failed. The catch below only
                // logs the status code and does not change the screen.
                val account = completedTask.getResult(ApiException::class.java)
                val accountName = account?.account
                val scopes = "oauth2:email profile"
                val token = GoogleAuthUtil.getToken(applicationContext, accountName, scopes, Bundle())
                if (token != null) {
                    pendingRegistrationType = RegistrationOptions.RegistrationType.GOOGLE;
                    pendingToken = token
                    // The login request is handed back to the main thread so the view model starts
                    // it from the UI thread.
                    runOnUiThread {
                        viewModel.loginViaSocial(token, RegistrationOptions.RegistrationType.GOOGLE.toString().toLowerCase())
                    }
                }
            } catch (e: ApiException) {
                Log.w("msg", "signInResult:failed code=" + e.statusCode)
            }
        }
    }

    fun showProgress(show: Boolean) {

        // The progress bar and the three sign-in buttons are shown in turn, never together, so no
        // new sign-in can start while one is loading.
        findViewById<ProgressBar>(R.id.progress).setVisibility(if (show == true) View.VISIBLE else View.GONE)
        findViewById<LoginButton>(R.id.button_facebook_signin).visibility  = if (!show) View.VISIBLE else View.GONE
        findViewById<SignInButton>(R.id.button_google_signin).visibility  = if (!show) View.VISIBLE else View.GONE
        findViewById<AppCompatButton>(R.id.button_email_login).visibility  = if (show) View.GONE else View.VISIBLE
    }
}
