/*
 * A dialog that lets the user enter a reason and report another user, whose id is passed in
 * through the fragment arguments. newInstance stores the id, onCreateView wires the submit button,
 * and onViewCreated obtains the UserDetailsViewModel and observes its report result. On submit, a
 * non-empty reason is sent through the view model while a progress bar replaces the form. When the
 * result arrives the form is shown again, a toast reports the outcome, and the dialog closes only
 * on success.
 */
package com.belberia.adamdateseve.user

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.viewmodel.UserDetailsViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory

/**
 * A [DialogFragment] for reporting a user.
 */
class ReportUserFragment : DialogFragment() {

    /**
     * Holds the inflated layout; the other methods look views up through the fragment's view
     * property instead.
     */
    var rootView: View? = null

    private lateinit var viewModel: UserDetailsViewModel

    companion object {

        val EXTRA_USER_ID = "user_id"

        /**
         * Passes the id through the arguments bundle, which the fragment keeps across recreation.
         */
        fun newInstance(userId: Int): ReportUserFragment {
            val fragment = ReportUserFragment()

            val args = Bundle()
            args.putInt(EXTRA_USER_ID, userId)

            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.report_user_fragment, container, false)

        rootView?.apply {
            findViewById<Button>(R.id.buttonSubmit)?.setOnClickListener {
                submitReport()
            }
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view model is created only here, so submitReport depends on this having run with an
        // attached activity.
        assignDataListener()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.setTitle(R.string.report_dialog_title)
        return dialog
    }

    fun submitReport() {
        if (!isInputValid()) {
            return
        }

        val editTextReason = view!!.findViewById<EditText>(R.id.editTextReason)

        val reason = editTextReason.text.toString()

        // Null only when there are no arguments at all; a bundle without the key yields 0.
        val userId: Int? = arguments?.getInt(EXTRA_USER_ID)

        if (userId != null) {
            // Progress is shown before the request so that the result observer can hide it again.
            displayProgress(true)

            viewModel.reportUser(userId, reason)
        }
    }

    fun assignDataListener() {
        val activity = this.activity ?: return

        val factory = ViewModelFactory(activity)
        viewModel = ViewModelProviders.of(this, factory).get(UserDetailsViewModel::class.java)

        // Uses the fragment as the lifecycle owner, so results are delivered only while it is
        // started.
        viewModel.reportedUserSuccess.observe(this, Observer<Boolean> { reported ->
            displayProgress(false)

            // A null value only restores the form; a false result keeps the dialog open so the
            // user can try again.
            reported?.let {
                displaySuccessReport(it)

                if (it) {
                    dismiss()
                }
            }
        })
    }

    fun displaySuccessReport(success: Boolean) {
        val activity = this.activity ?: return

        // Skips the toast when the activity is closing.
        if (activity.isFinishing) return

        val messageId = if (success) R.string.report_successfull else R.string.report_unsuccessfull

        Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show()
    }

    fun isInputValid(): Boolean {
        val editTextReason = view!!.findViewById<EditText>(R.id.editTextReason)

        val reason = editTextReason.text.toString()
        // Only an empty string fails, so a reason made only of spaces is accepted.
        if (TextUtils.isEmpty(reason)) {
            Toast.makeText(activity!!, R.string.report_reason_missing, Toast.LENGTH_LONG).show()
            return false
        }

        return true
    }

    fun displayProgress(display: Boolean) {
        // The progress bar and the content layout are always given opposite visibility, so only
        // one of them shows.
        val progressBar = view!!.findViewById(R.id.progress) as ProgressBar
        progressBar.visibility = if (display) View.VISIBLE else View.INVISIBLE

        val contentView = view!!.findViewById(R.id.layoutContent) as ConstraintLayout
        contentView.visibility = if (!display) View.VISIBLE else View.INVISIBLE
    }
}
