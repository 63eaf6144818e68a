/*
 * Dialog that shows a question from its arguments, takes a typed answer and checks it through
 * UserDetailsViewModel. newInstance packs the user id and question into the arguments Bundle, and
 * onCreateView inflates the layout and wires both buttons. onViewCreated shows the question, then
 * creates the view model and observes its result. submitAnswer validates the text, swaps the form
 * for a spinner and calls answerUserSecretQuestion. The observer restores the form and toasts the
 * outcome; on success it posts UserAnsweredQuestionEvent and dismisses, while Cancel notifies the
 * listener instead.
 */
package com.belberia.adamdateseve.commons.user_question

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.commons.events.UserAnsweredQuestionEvent
import com.belberia.adamdateseve.viewmodel.UserDetailsViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory
import org.greenrobot.eventbus.EventBus

class UserQuestionFragment : DialogFragment() {

    /**
     * Assigned only inside assignDataListener when an activity is attached; reading it before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: UserDetailsViewModel
    /**
     * Notified only on cancel; a correct answer is announced through EventBus instead.
     */
    var userQuestionListener: UserQuestionListener? = null
    var rootView: View? = null

    interface UserQuestionListener {
        fun onCancelled()
    }

    companion object {

        val EXTRA_QUESTION = "question"
        val EXTRA_USER_ID = "user_id"

        /**
         * Both values travel in the arguments Bundle, which Android restores when it recreates the
         * fragment.
         */
        fun newInstance(userId: Int, question: String): UserQuestionFragment {
            val fragment = UserQuestionFragment()

            val arguments = Bundle()
            arguments.putString(EXTRA_QUESTION, question)
            arguments.putInt(EXTRA_USER_ID, userId)

            fragment.arguments = arguments

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.rootView = inflater.inflate(R.layout.user_question_dialog_fragment, container, false)

        dialog?.setTitle(R.string.user_question_dialog_answer_title)

        rootView?.findViewById<Button>(R.id.buttonSubmit)?.setOnClickListener { submitAnswer() }
        rootView?.findViewById<Button>(R.id.buttonCancel)?.setOnClickListener { cancelSubmission() }

        return this.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // displayData reads views through requireView, which only works once onCreateView has
        // returned the view.
        displayData()
        assignDataListener()
    }

    fun submitAnswer() {
        if (isInputValid()) {

            val answer = requireView().findViewById<EditText>(R.id.editTextAnswer).text.toString()
            // This is null only when arguments is null; a missing key makes getInt return 0.
            val userId = arguments?.getInt(EXTRA_USER_ID)

            if (userId != null) {

                displayProgress(true)

                viewModel.answerUserSecretQuestion(userId, answer)
            }
        }
    }

    fun assignDataListener() {
        activity?.let {
            val factory = ViewModelFactory(it)
            viewModel = ViewModelProviders.of(this, factory).get(UserDetailsViewModel::class.java)

            // The observer is bound to this fragment's lifecycle; a null value only hides the
            // spinner.
            viewModel.answeredUserSecretQuestion.observe(this, Observer { answered ->

                displayProgress(false)

                if (answered != null) {

                    displayAnswerResponse(answered)

                    // On false the dialog stays open with the form visible, so the user can try
                    // again.
                    if (answered) {
                        EventBus.getDefault().post(UserAnsweredQuestionEvent())

                        dismiss()
                    }
                }
            })
        }
    }

    fun cancelSubmission() {
        userQuestionListener?.onCancelled()

        dismiss()
    }

    fun isInputValid(): Boolean {
        val answer = requireView().findViewById<EditText>(R.id.editTextAnswer).text.toString()

        // isEmpty rejects only zero-length text, so an answer of spaces alone passes.
        if (TextUtils.isEmpty(answer)) {
            Toast.makeText(activity, R.string.user_question_dialog_answer_missing, Toast.LENGTH_LONG).show()

            return false
        }

        return true
    }

    fun displayProgress(display: Boolean) {
        // INVISIBLE keeps the layout space, so the dialog keeps its size while the two views swap.
        requireView().findViewById<ProgressBar>(R.id.progress).visibility = if (display) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.layoutContent).visibility = if (display) View.INVISIBLE else View.VISIBLE
    }

    fun displayAnswerResponse(answered: Boolean) {
        val responseResourceId = if (answered) R.string.user_question_dialog_answer_success else R.string.user_question_dialog_answer_fail

        Toast.makeText(activity, responseResourceId, Toast.LENGTH_LONG).show()
    }

    fun displayData() {
        // Get question from fragment arguments
        val question = arguments?.getString(EXTRA_QUESTION)

        if (question != null) {
            // Presentation
            requireView().findViewById<TextView>(R.id.textViewQuestionValue).text = "\"${question.trim()}\""
        }
    }
}
