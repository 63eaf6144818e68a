/*
 * Signs a user in with email and password and sends them to the main screen on success. Input is
 * first checked locally, then handed to EmailLoginViewModel. The ViewModel's LiveData for the
 * user, loading state and login failure drive navigation, the progress display and an error toast.
 * The screen also opens email registration and shows a forgot-password dialog.
 */
package com.belberia.adamdateseve

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.belberia.adamdateseve.registration.ForgotPasswordFragment
import com.belberia.adamdateseve.registration.RegistrationOptions
import com.belberia.adamdateseve.registration.activity.BaseRegistrationActivity
import com.belberia.adamdateseve.viewmodel.EmailLoginViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory

/**
 * Login screen using email and password.
 */
class EmailLoginActivity : AppCompatActivity() {

    /**
     * Assigned in initViewModels, which onCreate runs before initEmailButton, so the login click
     * handler always finds it set.
     */
    private lateinit var viewModel: EmailLoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_login)

        initActionBar()
        initViewModels()
        initEmailButton()

        val forgotPassword = findViewById<AppCompatTextView>(R.id.text_forgot_password)
        forgotPassword.setOnClickListener { displayForgotPasswordDialog() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow, enabled in initActionBar, closes this screen and returns to
            // whatever started it.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun initActionBar() {

        setSupportActionBar(findViewById(R.id.toolbarEmailLogin))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    /**
     * The ViewModel is scoped to this activity, and the observers follow its lifecycle. Null
     * values are ignored, and the failure toast appears only on an explicit true, not on false or
     * null.
     */
    fun initViewModels() {
        viewModel = ViewModelProviders.of(
            this,
            ViewModelFactory(this)
        ).get(EmailLoginViewModel::class.java)

        viewModel.user.observe(this, Observer {
            if (it != null) {
                openMainScreen()
            }
        })

        viewModel.loadingVisibility.observe(this, Observer {
            if (it != null) {
                showProgress(it)
            }
        })
        viewModel.loginFailedMessageVisibility.observe(this, Observer {
            if (it == true) {
                showLoginFailedMessage()
            }
        })
    }

    internal fun initEmailButton() {

        // Invalid input stops here after the validation toast, so the ViewModel is only called
        // with a non-empty email and a password of at least 6 characters.
        findViewById<AppCompatButton>(R.id.button_login_via_email).setOnClickListener(View.OnClickListener {
            if (!validateLoginData())
                return@OnClickListener

            val username = findViewById<EditText>(R.id.input_email_username).text.toString()
            val password = findViewById<EditText>(R.id.input_email_password).text.toString()
            viewModel.loginViaEmail(username, password)
        })

        // Starts registration with options that carry only the EMAIL registration type.
        findViewById<AppCompatTextView>(R.id.button_register_via_email).setOnClickListener(View.OnClickListener {
            val registrationOptions = RegistrationOptions.Builder(
                RegistrationOptions.RegistrationType.EMAIL
            ).create()
            startActivity(
                RegistrationActivity.withOptions(
                    this@EmailLoginActivity, registrationOptions
                )
            )
        })
    }

    fun openMainScreen() {
        val intent = Intent(getApplicationContext(), MainActivity::class.java)
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task, so
        // pressing back on the main screen does not return to login.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * The progress bar and the form are always in opposite states, so while loading is shown the
     * login button cannot be tapped.
     */
    fun showProgress(show: Boolean) {

        val progressBar = findViewById<ProgressBar>(R.id.progres)
        progressBar.visibility = if (show) View.VISIBLE else View.GONE

        val contentView = findViewById<LinearLayout>(R.id.layout_email_content)
        contentView.visibility = if (show) View.GONE else View.VISIBLE

    }

    /**
     * Validates email login input values.
     */
    internal fun validateLoginData(): Boolean {
        // Every failed rule is collected rather than stopping at the first, so a single toast can
        // list all of them.
        var validationPassed = true
        val feedback = ArrayList<String>()

        val etEmail = findViewById<EditText>(R.id.input_email_username)
        if (etEmail.text.isNullOrEmpty()) {
            feedback.add(getString(R.string.registration_required_username))
            validationPassed = false
        }

        val etPassword = findViewById<EditText>(R.id.input_email_password)
        // An empty password has length 0, so it reaches the else branch and gets the
        // minimum-6-characters message. For example, "abc" has length 3 and fails, while "abcdef"
        // passes.
        if (etPassword.text == null) {
            feedback.add(getString(R.string.registration_required_password))
            validationPassed = false
        } else if (findViewById<EditText>(R.id.input_email_password).text.length < 6) {
            feedback.add(getString(R.string.registration_required_password_min_6_chars))
            validationPassed = false
        }

        var fullMessage = ""
        for (line in feedback) {
            fullMessage += line + BaseRegistrationActivity.SEPARATOR
        }

        // Drops the trailing separator. With two failures "A"+SEP+"B"+SEP becomes "A"+SEP+"B", and
        // with one failure it becomes just "A". When every check passes the string stays empty and
        // no toast is shown.
        if (fullMessage.length > 0) {
            fullMessage = fullMessage.substring(
                0, fullMessage.length - BaseRegistrationActivity.SEPARATOR.length
            )
            val message = String.format(
                getString(R.string.registration_required_fields), fullMessage
            )
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }

        return validationPassed
    }

    fun showLoginFailedMessage() {
        Toast.makeText(this, R.string.login_failed_message, Toast.LENGTH_LONG).show()
    }

    fun displayForgotPasswordDialog() {
        // No dialog is shown on a screen that is already closing.
        if (isFinishing) {
            return
        }
        val ft = supportFragmentManager.beginTransaction()

        // Any dialog already shown under this tag is removed first, so repeated taps do not stack
        // copies. Adding to the back stack lets back undo the transaction.
        val prev = supportFragmentManager.findFragmentByTag("forgot_password_fragment")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)

        val forgotPasswordFragment = ForgotPasswordFragment()
        // show() commits the transaction, including the removal above, and tags the new dialog so
        // a later call can find it.
        forgotPasswordFragment.show(ft, "forgot_password_fragment")
    }
}
