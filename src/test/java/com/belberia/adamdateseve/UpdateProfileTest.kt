/*
 * Robolectric tests that drive the profile editing screen against the test backend and the Room
 * database. open() stores a logged-in user and waits for a filled form. crop() answers the image
 * cropper with a generated PNG and hands its result back. Each test then checks the backend store,
 * the Room user row and the views. The Geocoder shadow resolves just one place name to fixed
 * coordinates, so the location dialog works without a network. Photo slots are read through their
 * view tags, which hold a photo id, or null for an empty slot.
 */
package com.belberia.adamdateseve

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belberia.adamdateseve.db.BonanzaDatabase
import com.jaredrummler.materialspinner.MaterialSpinner
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Locale

/** The host's geocoder: "Potsdam" is found, any other name is not. */
@Implements(Geocoder::class)
class PotsdamGeocoder {
    /**
     * Any other name gives an empty list, as the screen gets for a place that cannot be found; the
     * max argument is ignored.
     */
    @Implementation
    fun getFromLocationName(name: String, max: Int): List<Address> =
        if (name != "Potsdam") emptyList() else listOf(Address(Locale.GERMANY).apply { latitude = 52.39; longitude = 13.06 })
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PotsdamGeocoder::class])
class UpdateProfileTest {
    @get:Rule val backendRule = BackendRule()

    /**
     * These are getters rather than stored values, so each access reads the backend of the rule
     * instance of the running test.
     */
    private val store get() = backendRule.backend.store()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The !! makes a missing database instance fail the test at this point rather than later.
     */
    private val db get() = BonanzaDatabase.getInstance(app)!!
    /**
     * The list order is the index order used by tags(): index 0 is the first slot, and index 2 is
     * the third slot that the first test fills.
     */
    private val slots = listOf(R.id.profileImage1, R.id.profileImage2, R.id.profileImage3, R.id.profileImage4, R.id.profileImage5)


    /** Opens the screen as Settings does, for Anna stored in Room; waits for the form. */
    private fun open(): UpdateProfileActivity {
        // The user is stored before the activity is built, so it is in place when setup() creates
        // and resumes the screen.
        storeLoggedInUser("anna@example.com")
        val activity = Robolectric.buildActivity(UpdateProfileActivity::class.java).setup().get()
        // The test also waits for the username, not only the visible layout, so callers get a form
        // that holds the loaded values.
        waitUntil { activity.findViewById<View>(R.id.layoutUpdateProfile).visibility == View.VISIBLE &&
            text(activity, R.id.input_info_username).isNotEmpty() }
        return activity
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * An untagged slot gives null and a tag is parsed as an Int. With two photos the result reads
     * [id1, id2, null, null, null].
     */
    private fun tags(a: Activity) = slots.map { a.findViewById<View>(it).tag?.toString()?.toInt() }

    /** Answers the crop screen the activity started with a small image, and hands its result back. */
    private fun crop(activity: UpdateProfileActivity) {
        // The slot tap starts the crop screen for a result. That request is taken from the
        // activity's shadow, so its intent can build a real CropImageActivity.
        val request = shadowOf(activity).nextStartedActivityForResult
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, request.intent).setup().get()
        // The cropper in turn asks for an image. It is answered with a 40×30 PNG written to the
        // cache directory.
        val pick = shadowOf(cropper).nextStartedActivityForResult
        val image = File(app.cacheDir, "picked.png")
        image.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // The cropper's own result code and intent are delivered as the answer to the original
        // request.
        shadowOf(activity).receiveResult(request.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
    }

    /**
     * The latest dialog is taken to be the validation AlertDialog; the cast and the !! fail the
     * test if it is not.
     */
    private fun validationMessage(): String =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun formShowsTheUserAndPhotosCanBeAddedDeletedAndTheMainOneChanged() {
        // The test expects this record to change in place: its photos and photo are compared again
        // after each change without being looked up anew.
        val anna = store.byEmail("anna@example.com")
        val activity = open()
        // The birthday shows as dd.MM.yyyy in the form. The backend stores dd-MM-yyyy, as the save
        // test shows with 30-05-1990.
        assertEquals(listOf("Anna", "anna@example.com", anna.description, "14.03.1994", anna.address),
            listOf(R.id.input_info_username, R.id.input_info_email, R.id.input_info_description, R.id.text_birthday, R.id.text_location).map { text(activity, it) })
        assertEquals(listOf(1, 1), listOf(R.id.spinner_gender, R.id.spinner_interested_in).map { activity.findViewById<MaterialSpinner>(it).selectedIndex })
        // Filled slots come first, in the order of the stored photos, followed by one null for
        // each empty slot up to five.
        assertEquals(anna.photos.map { it.id } + listOf(null, null, null), tags(activity))

        // Tapping an empty slot starts the crop flow, while tapping a filled slot, further down,
        // opens a popup instead.
        activity.findViewById<View>(R.id.profileImage3).performClick()
        crop(activity)
        waitUntil { tags(activity)[2] != null }
        // filterNotNull drops the two slots that are still empty, so the filled ones must equal
        // the three stored photos in order.
        assertEquals(anna.photos.map { it.id }, tags(activity).filterNotNull())
        assertEquals(3, anna.photos.size)

        val first = anna.photos[0].id
        activity.findViewById<View>(R.id.profileImage1).performClick()
        settle()
        val popup = shadowOf(app).latestPopupWindow
        // The popup content may be the ListView itself or a container whose first child is the
        // ListView; both shapes are handled.
        val items = popup.contentView.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView }
        // Item 0 is taken as delete. The checks below expect the first photo gone and the others
        // moved forward.
        items.performItemClick(null, 0, 0)
        // Three photos become two after the delete, so slot index 2 is empty again.
        waitUntil { tags(activity)[2] == null }
        assertEquals(anna.photos.map { it.id } + listOf(null, null, null), tags(activity))
        assertTrue(anna.photos.none { it.id == first })
        // The Room copy must list the same photo ids as the backend, in the same order.
        assertEquals(anna.photos.map { it.id }, onWorker { db.userDao().get()!!.photos!!.map { it.id } })

        val oldPhoto = anna.photo
        // The large profile image uses the same crop flow, but its result replaces the main photo
        // instead of filling a slot.
        activity.findViewById<View>(R.id.image_profile).performClick()
        crop(activity)
        // The wait is on the database row, because the check is that the new main photo reaches
        // Room.
        waitUntil { onWorker { db.userDao().get()!!.photo } != oldPhoto }
        assertNotEquals(oldPhoto, anna.photo)
        assertEquals(anna.photo, onWorker { db.userDao().get()!!.photo })
    }

    @Test
    fun theSnackbarAfterARefusedLocationCanBeSwipedAway() = assertTrue(refusedLocationSnackbarIsSwipeable(open()))

    @Test
    fun invalidInputIsListedAndARefusedSaveGivesTheFailedToast() {
        val activity = open()
        // Both fields are invalid at once, so a single dialog has to name both problems.
        activity.findViewById<EditText>(R.id.input_info_email).setText("not-an-email")
        activity.findViewById<EditText>(R.id.input_info_password).setText("abc")
        activity.findViewById<View>(R.id.button_submit_profile_update).performClick()
        val message = validationMessage()
        assertTrue(message, message.contains(app.getString(R.string.registration_required_email)) &&
            message.contains(app.getString(R.string.registration_required_password_min_6_chars)))
        // The refused form must not reach the backend, so the stored email stays as it was.
        assertEquals("anna@example.com", store.byEmail("anna@example.com").email)

        // This email belongs to another stored account. With the password left empty the form is
        // still sent, and the save is expected to fail with the failure toast while the stored
        // name stays unchanged.
        activity.findViewById<EditText>(R.id.input_info_email).setText("bella@example.com")
        activity.findViewById<EditText>(R.id.input_info_password).setText("")
        activity.findViewById<View>(R.id.button_submit_profile_update).performClick()
        assertEquals(app.getString(R.string.settings_update_profile_data_failed_to_save), waitForToast())
        assertEquals("Anna", store.byEmail("anna@example.com").name)
    }

    @Test
    fun savingSendsEveryFieldAndTheNewValuesShowInSettingsAndOnReopening() {
        val activity = open()
        activity.findViewById<EditText>(R.id.input_info_username).setText("Annabel")
        activity.findViewById<EditText>(R.id.input_info_email).setText("annabel@example.com")
        activity.findViewById<EditText>(R.id.input_info_password).setText("secret7")
        activity.findViewById<EditText>(R.id.input_info_description).setText("Climbing and tea.")
        // Index 0 of the two spinners is expected to save as "m" for gender and "f" for interest,
        // as the store check below shows.
        activity.findViewById<MaterialSpinner>(R.id.spinner_gender).selectedIndex = 0
        activity.findViewById<MaterialSpinner>(R.id.spinner_interested_in).selectedIndex = 0
        // onDateSet takes a zero-based month, as DatePickerDialog reports it. Month 4 is May, so
        // the backend gets 30-05-1990 and the reopened form shows 30.05.1990.
        activity.onDateSet(null, 1990, 4, 30)
        activity.findViewById<View>(R.id.text_location).performClick()
        // Tapping the location opens a dialog with a text field. The Geocoder shadow resolves the
        // typed name, so the field shows it after the positive button.
        val place = ShadowDialog.getLatestDialog() as AlertDialog
        place.window!!.decorView.firstOf(EditText::class.java)!!.setText("Potsdam")
        place.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("Potsdam", text(activity, R.id.text_location))
        activity.findViewById<View>(R.id.button_submit_profile_update).performClick()
        assertEquals(app.getString(R.string.settings_update_profile_data_saved), waitForToast())

        // The account is looked up by the new email, which finds it only if the email change was
        // saved.
        val account = store.byEmail("annabel@example.com")
        assertEquals(listOf("Annabel", "secret7", "Climbing and tea.", "m", "f", "30-05-1990", "Potsdam"),
            listOf(account.name, account.password, account.description, account.gender, account.interestedIn, account.birthday, account.address))
        // The test waits until the Room row carries the new name before it opens other screens.
        waitUntil { onWorker { db.userDao().get()!!.name } == "Annabel" }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<com.aurelhubert.ahbottomnavigation.AHBottomNavigation>(R.id.bottomNavigation).currentItem = 3
        // settle() runs inside the condition so pending work can finish before each read. The
        // username view may not exist yet, hence the safe calls.
        waitUntil { settle(); main.findViewById<TextView>(R.id.textUsername)?.text?.toString() == "Annabel" }

        ShadowToast.reset()
        // The screen is built without open(), so no new login is stored and the values come from
        // what was saved.
        val reopened = Robolectric.buildActivity(UpdateProfileActivity::class.java).setup().get()
        waitUntil { text(reopened, R.id.input_info_username) == "Annabel" }
        assertEquals(listOf("annabel@example.com", "Climbing and tea.", "30.05.1990", "Potsdam"),
            listOf(R.id.input_info_email, R.id.input_info_description, R.id.text_birthday, R.id.text_location).map { text(reopened, it) })
        assertEquals(listOf(0, 0), listOf(R.id.spinner_gender, R.id.spinner_interested_in).map { reopened.findViewById<MaterialSpinner>(it).selectedIndex })
    }
}
