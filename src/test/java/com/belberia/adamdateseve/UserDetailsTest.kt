/*
 * Robolectric tests of the user details screen. Each opens it through UserDetailsActivity.instance
 * with a bare MatchedUser, while the viewer account is stored as logged in. The first test checks
 * the photo pager, the description, the hidden ad, the recorded view, the chat intent and the
 * report dialog. The others cover the secret-question dialog shown before a guarded user's
 * details: a wrong answer, the right answer, cancelling, and an id with no account. Dialogs are
 * found by their fragment tags once their view exists.
 */
package com.belberia.adamdateseve

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.belberia.adamdateseve.commons.user_question.UserQuestionFragment
import com.belberia.adamdateseve.model.MatchedUser
import com.belberia.adamdateseve.user.ReportUserFragment
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserDetailsTest {
    @get:Rule val backendRule = BackendRule()

    private val store get() = backendRule.backend.store()
    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens the details of a user as a search row tap does, logged in as Max. */
    private fun openDetails(id: Int, name: String): UserDetailsActivity {
        storeLoggedInUser("max@example.com")
        // Only the id and name are set, so the description and photos checked later come from
        // loading, not from the intent.
        val intent = UserDetailsActivity.instance(app, MatchedUser(id, name, null, null))
        return Robolectric.buildActivity(UserDetailsActivity::class.java, intent).setup().get()
    }

    /** The title a dialog's window shows, if it shows one. */
    private fun title(fragment: DialogFragment) =
        fragment.dialog!!.window!!.decorView.findViewById<TextView>(android.R.id.title)?.takeIf { it.isShown }?.text?.toString()

    /**
     * The details layout becomes visible only when the data is shown. The question tests expect it
     * to stay hidden until the right answer is given.
     */
    private fun loaded(a: UserDetailsActivity) = a.findViewById<View>(R.id.layout_user_details).visibility == View.VISIBLE

    @Test
    fun detailsShowPhotosAndDescriptionRecordTheViewAndOpenChatAndReport() {
        val anna = store.byEmail("anna@example.com")
        val activity = openDetails(anna.id, "Anna")
        waitUntil { loaded(activity) }
        // Two stored photos give two pager pages and two indicator dots.
        assertEquals(2, activity.findViewById<ViewPager>(R.id.pager_user_images).adapter!!.count)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.indicator_user_images).visibility)
        assertEquals(2, activity.findViewById<ViewGroup>(R.id.indicator_user_images).childCount)
        assertEquals(anna.description, activity.findViewById<TextView>(R.id.textView_description).text.toString())
        assertEquals(View.GONE, activity.findViewById<AdView>(R.id.adView).visibility)
        val max = store.byEmail("max@example.com")
        // Opening the details must record a view from the viewer to the viewed user. The store's
        // list is read while holding its lock.
        synchronized(store) { assertTrue(store.views.any { it.senderId == max.id && it.receiverId == anna.id }) }

        activity.findViewById<Button>(R.id.buttonSendMessage).performClick()
        // The chat screen is not really started: its intent is taken from the shadow and checked
        // for its target and the user it carries.
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(anna.id, (chat.getSerializableExtra(ChatActivity.REMOTE_PARTICIPANT) as MatchedUser).id)

        // Tapping the user image opens the report dialog, which is looked up by its tag once its
        // view exists.
        activity.findViewById<View>(R.id.imageUser).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("user_report_dialog")?.view != null }
        val report = activity.supportFragmentManager.findFragmentByTag("user_report_dialog") as ReportUserFragment
        assertEquals(app.getString(R.string.report_dialog_title), title(report))
        // A submit with no reason gives a toast and sends nothing, so the report list below holds
        // only the later report.
        report.requireView().findViewById<Button>(R.id.buttonSubmit).performClick()
        assertEquals(app.getString(R.string.report_reason_missing), waitForToast())
        // The first toast is cleared, so the next check sees only the toast from the second
        // submit.
        ShadowToast.reset()
        report.requireView().findViewById<EditText>(R.id.editTextReason).setText("Spam")
        report.requireView().findViewById<Button>(R.id.buttonSubmit).performClick()
        assertEquals(app.getString(R.string.report_successfull), waitForToast())
        // Exactly one report is expected for this user, from the viewer, with the message Spam.
        synchronized(store) { assertEquals(listOf(max.id to "Spam"), store.reports.filter { it.userId == anna.id }.map { it.reporterId to it.message }) }
        // A successful report closes the dialog, and the dialog may already be null once it has
        // been dismissed.
        waitUntil { report.dialog == null || !report.dialog!!.isShowing }
    }

    @Test
    fun secretQuestionKeepsTheDialogOnAWrongAnswerAndLoadsTheDetailsOnTheRightOne() {
        val bella = store.byEmail("bella@example.com")
        val activity = openDetails(bella.id, "Bella")
        // This account has a secret question, so the question dialog appears before any details.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("user_question_dialog")?.view != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("user_question_dialog") as UserQuestionFragment
        val view = dialog.requireView()
        assertEquals(app.getString(R.string.user_question_dialog_answer_title), title(dialog))
        // The question is shown wrapped in double quotes.
        assertEquals("\"What is my favourite colour?\"", view.findViewById<TextView>(R.id.textViewQuestionValue).text.toString())

        view.findViewById<EditText>(R.id.editTextAnswer).setText("red")
        view.findViewById<Button>(R.id.buttonSubmit).performClick()
        assertEquals(app.getString(R.string.user_question_dialog_answer_fail), waitForToast())
        // A wrong answer only gives a toast: the dialog stays added and showing, and the details
        // stay hidden.
        assertTrue(dialog.isAdded && dialog.dialog!!.isShowing)
        assertTrue(!loaded(activity))

        view.findViewById<EditText>(R.id.editTextAnswer).setText("green")
        view.findViewById<Button>(R.id.buttonSubmit).performClick()
        waitUntil { loaded(activity) }
        assertEquals(bella.description, activity.findViewById<TextView>(R.id.textView_description).text.toString())
        // The right answer removes the dialog fragment as well as loading the details.
        assertTrue(!dialog.isAdded)
    }

    @Test
    fun cancellingTheQuestionOrAnUnknownUserClosesTheScreenWithItsToast() {
        val bella = store.byEmail("bella@example.com")
        val activity = openDetails(bella.id, "Bella")
        waitUntil { activity.supportFragmentManager.findFragmentByTag("user_question_dialog")?.view != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("user_question_dialog") as UserQuestionFragment
        dialog.requireView().findViewById<Button>(R.id.buttonCancel).performClick()
        assertEquals(app.getString(R.string.user_question_dialog_cancelled), waitForToast())
        assertTrue(activity.isFinishing)

        ShadowToast.reset()
        // No stored account has id 9999, so the screen is expected to give the not-exist toast and
        // finish.
        val unknown = Robolectric.buildActivity(UserDetailsActivity::class.java,
            UserDetailsActivity.instance(app, MatchedUser(9999, "Nobody", null, null))).setup().get()
        assertEquals(app.getString(R.string.general_user_not_exist), waitForToast())
        assertTrue(unknown.isFinishing)
    }
}
