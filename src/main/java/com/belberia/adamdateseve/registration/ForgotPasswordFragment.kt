/*
 * A dialog that takes an email address, checks it locally and passes it to
 * EmailLoginViewModel.forgotPassword. onCreateView inflates the layout and calls initViewModel,
 * which observes forgotPasswordResponse, before the submit button is wired. A valid submit hides
 * the keyboard and swaps the content for a progress bar. The observer then restores the content
 * and shows either a success toast, dismissing half a second later, or an error toast.
 */
package com.belberia.adamdateseve.registration

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.model.GenericResponse
import com.belberia.adamdateseve.viewmodel.EmailLoginViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory

class ForgotPasswordFragment : DialogFragment() {

    /**
     * Set in onCreateView; every view lookup below goes through it and does nothing while it is
     * null.
     */
    var rootView: View? = null
    private lateinit var viewModel: EmailLoginViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.forgot_password_fragment, container, false)

        initViewModel()
        // Wired after initViewModel, so the observer exists before any request can be sent.
        rootView?.findViewById<AppCompatButton>(R.id.submitButton)?.setOnClickListener { submitEmail() }


        return rootView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Done on the newly created dialog, before any content is set, to remove its title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    fun setTestData() {
        rootView?.findViewById<AppCompatEditText>(R.id.editText_email)?.setText("admin@mail.example")
    }

    fun hideKeyboard() {
        activity?.let {
            val imm: InputMethodManager =
                it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (imm.isActive) {
                // Hides the keyboard of the dialog's window; a hidden one stays hidden.
                imm.hideSoftInputFromWindow(rootView?.windowToken, 0)
            }
        }
    }

    fun initViewModel() {
        activity?.let {
            // The factory takes the host activity. The observer is bound to this fragment's
            // lifecycle, so it stops getting updates once the fragment is destroyed.
            viewModel = ViewModelProviders.of(this, ViewModelFactory(it)).get(EmailLoginViewModel::class.java)
            viewModel.forgotPasswordResponse.observe(this, Observer<GenericResponse> {
                displayProgress(false)
                // A null response counts as a failure, so a missing result and success == false
                // both show the error toast.
                if(it != null && it.success) {
                    displaySuccessMessage()
                } else {
                    displayErrorMessage()
                }
            })
        }
    }

    fun submitEmail() {
        val email = rootView?.findViewById<AppCompatEditText>(R.id.editText_email)?.text.toString()
        // Empty or malformed input, for example "user@", only shows a toast and sends nothing.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showMessage(R.string.registration_forgot_invalid_email_message)
        } else {
            hideKeyboard()

            // The progress bar is shown before the call, and the observer hides it again whatever
            // the outcome.
            displayProgress(true)
            viewModel.forgotPassword(email)
        }
    }

    fun showMessage(messageId: Int) {
        // Skips the toast while the fragment is detached, since there is no context to show it in.
        if (context != null)
            Toast.makeText(context, messageId, Toast.LENGTH_LONG).show()
    }

    fun displayProgress(display: Boolean) {

        // The content is made INVISIBLE rather than GONE, so it keeps its space while loading.
        rootView?.findViewById<ProgressBar>(R.id.progressPaymentDialog)?.visibility =
            if (display) View.VISIBLE else View.GONE
        rootView?.findViewById<LinearLayout>(R.id.contentPaymentDialog)?.visibility =
            if (display) View.INVISIBLE else View.VISIBLE

    }

    fun displaySuccessMessage() {
        showMessage(R.string.registration_forgot_password_success)
        // The dismiss is posted 500 ms later, after the toast has been shown, using the looper of
        // the calling thread.
        Handler().postDelayed(
            {
               dismiss()
            },500)
    }

    fun displayErrorMessage() {
        showMessage(R.string.registration_forgot_password_error)
    }

}
