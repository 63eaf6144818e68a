/*
 * Runs the registration flows: the full e-mail form; the refusals for an empty form, an underage
 * birthday and a taken address; a snackbar after a refused location; and social sign-in. A
 * Facebook or Google sign-in either opens registration or goes straight to the main screen.
 * Extension helpers fill the common fields by driving the real crop screen, date picker and place
 * dialog, then submit and check that MainActivity starts. Facebook's result is built by reflection
 * into the shape its login screen returns and fed to the launcher's onActivityResult. The Google
 * case calls the login view model directly after setting the values the launcher keeps.
 */
package com.belberia.adamdateseve

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import com.belberia.adamdateseve.registration.RegistrationOptions
import com.belberia.adamdateseve.viewmodel.LoginViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior
import com.jaredrummler.materialspinner.MaterialSpinner
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

/** Graphics are native so that the cropped JPEG is a real image the profile image view decodes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RegistrationTest {
    @get:Rule val backend = BackendRule()

    private fun openEmailRegistration(): RegistrationActivity {
        // Registration is reached through the register button of an e-mail login screen that is
        // built directly, not reached through the launcher.
        val login = Robolectric.buildActivity(EmailLoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.button_register_via_email).performClick()
        return Robolectric.buildActivity(RegistrationActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
    }

    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /** The photo through the crop screen (which asks for an image), a birthday `yearsAgo` from the picker, and the name. */
    private fun RegistrationActivity.fillCommon(name: String, yearsAgo: Int) {
        findViewById<View>(R.id.image_profile).performClick()
        // Tapping the photo starts the crop screen for a result. That request's intent is used
        // later to hand the crop result back.
        val crop = shadowOf(this).nextStartedActivityForResult
        val cropScreen = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
        val picked = File(cacheDir, "picked.png")
        // A 40×30 ARGB PNG is written to the cache dir and returned as the file picked in the crop
        // screen's own image request.
        picked.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Two results are chained. The picked image goes into the crop screen, and the crop
        // screen's result code and intent go back to registration under the original request.
        shadowOf(cropScreen).receiveResult(shadowOf(cropScreen).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(picked)))
        shadowOf(this).receiveResult(crop.intent, shadowOf(cropScreen).resultCode, shadowOf(cropScreen).resultIntent)

        findViewById<View>(R.id.text_birthday).performClick()
        // Idling the looper lets the picker fragment be added, so it can be found under its tag.
        shadowOf(Looper.getMainLooper()).idle()
        val picker = supportFragmentManager.findFragmentByTag("Datepickerdialog") as DatePickerDialog
        // Today's date moved back yearsAgo years is passed to onDateSet as the picker would pass
        // it, with MONTH zero-based as Calendar holds it.
        val birthday = Calendar.getInstance().apply { add(Calendar.YEAR, -yearsAgo) }
        onDateSet(picker, birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH))
        findViewById<EditText>(R.id.input_info_username).setText(name)
    }

    /** The place dialog's "use my current location" with the permission granted and a GPS fix in Berlin. */
    private fun RegistrationActivity.pickCurrentLocation() {
        // The permission is granted and a GPS fix at 52.52, 13.405 is simulated before the dialog
        // opens, so the current-location path finds both.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.405; time = System.currentTimeMillis() })
        findViewById<View>(R.id.text_location).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun RegistrationActivity.submitAndWaitForMainScreen() {
        findViewById<View>(R.id.button_submit_registration).performClick()
        waitUntil { isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
    }

    @Test
    fun fullEmailFormRegistersUploadsThePhotoAndOpensTheMainScreen() {
        val activity = openEmailRegistration()
        activity.fillCommon("Nina", 30)
        activity.findViewById<EditText>(R.id.input_info_email).setText("nina@example.com")
        activity.findViewById<EditText>(R.id.input_info_password).setText("secret1")
        activity.pickCurrentLocation()
        // Index 1 in both spinners; the assert below reads these back as gender f and interested
        // in m.
        activity.findViewById<MaterialSpinner>(R.id.spinner_gender).selectedIndex = 1
        activity.findViewById<MaterialSpinner>(R.id.spinner_interested_in).selectedIndex = 1
        activity.submitAndWaitForMainScreen()

        val account = backend.backend.store().byEmail("nina@example.com")
        assertEquals(listOf("Nina", "f", "m", 52.52), listOf(account.name, account.gender, account.interestedIn, account.latitude))
        // The photo appears in the stored user only after the upload, which can finish after the
        // activity does, hence the separate wait.
        waitUntil { storedUser()?.photo != null }
        assertEquals(listOf("nina@example.com", account.photo), storedUser()!!.let { listOf(it.email, it.photo) })
    }

    @Test
    fun emptyFormUnderageAndTakenEmailAreRefused() {
        val activity = openEmailRegistration()
        // With nothing filled in, one dialog lists every missing field, one per line, in the order
        // shown.
        activity.findViewById<View>(R.id.button_submit_registration).performClick()
        assertEquals(activity.getString(R.string.registration_required_fields,
            "profile photo\nname\npassword\na valid e-mail address\nbirthday\nlocation"), dialogMessage())

        // Whoever turns 18 tomorrow is refused, whoever turns 18 today is not.
        activity.fillCommon("Nina", 18)
        activity.findViewById<EditText>(R.id.input_info_email).setText("anna@example.com")
        activity.findViewById<EditText>(R.id.input_info_password).setText("secret1")
        activity.pickCurrentLocation()
        val tomorrow = Calendar.getInstance().apply { add(Calendar.YEAR, -18); add(Calendar.DAY_OF_MONTH, 1) }
        activity.onDateSet(null, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH))
        activity.findViewById<View>(R.id.button_submit_registration).performClick()
        assertEquals(activity.getString(R.string.registration_required_fields, "you must be at least 18 years old"), dialogMessage())

        val today = Calendar.getInstance().apply { add(Calendar.YEAR, -18) }
        activity.onDateSet(null, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
        ShadowToast.reset()
        activity.findViewById<View>(R.id.button_submit_registration).performClick()
        assertEquals(activity.getString(R.string.registration_failed_write_new_email), waitForToast())
        // A taken address leaves the form open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun theSnackbarAfterARefusedLocationCanBeSwipedAway() = assertTrue(refusedLocationSnackbarIsSwipeable(openEmailRegistration()))

    /** Facebook's login result as its login screen hands it back, through the launcher's onActivityResult. */
    private fun LoginActivity.facebookLoginReturns(token: String) {
        // The login request is built by reflection through its six-parameter constructor, with the
        // email permission and the app's Facebook id.
        val request = Class.forName("com.facebook.login.LoginClient\$Request").declaredConstructors
            .first { it.parameterTypes.size == 6 }.apply { isAccessible = true }
            .newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, setOf("email"), DefaultAudience.FRIENDS, "rerequest", FacebookSdk.getApplicationId(), "auth")
        // An access token for user id 42 with only the email permission.
        val accessToken = AccessToken(token, FacebookSdk.getApplicationId(), "42", listOf("email"), null, null,
            AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        // createTokenResult pairs the request with the token and returns the Parcelable that the
        // login screen puts into its result intent.
        val result = Class.forName("com.facebook.login.LoginClient\$Result").declaredMethods.first { it.name == "createTokenResult" }
            .apply { isAccessible = true }.invoke(null, request, accessToken) as Parcelable
        // Invoking Activity's declared onActivityResult still runs LoginActivity's override, since
        // reflective calls dispatch virtually. The request code is the one Facebook's login uses,
        // and the result sits under the key its login fragment writes.
        Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }
            .invoke(this, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK,
                Intent().putExtra("com.facebook.LoginFragment:Result", result))
        // The launcher finishes once it has decided between registration and the main screen.
        waitUntil { isFinishing }
    }

    private fun launcher(): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The launcher has to hide its progress view before any login is fed to it.
        waitUntil { login.findViewById<View>(R.id.progress).visibility == View.GONE }
        return login
    }

    @Test
    fun unknownFacebookTokenRegistersViaSocialAndOpensTheMainScreen() {
        val login = launcher()
        login.facebookLoginReturns("facebook-token-new")
        // An unknown Facebook token leads to a registration screen without e-mail and password
        // inputs, so only the common fields and the location are filled.
        val activity = Robolectric.buildActivity(RegistrationActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.input_layout_info_email).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.input_layout_info_password).visibility)
        activity.fillCommon("Fay", 30)
        activity.pickCurrentLocation()
        activity.submitAndWaitForMainScreen()
        waitUntil { storedUser()?.photo != null }
        // The stored user keeps the name from the form and facebook as its registration type.
        assertEquals(listOf("Fay", "facebook"), storedUser()!!.let { listOf(it.name, it.registration_type) })
    }

    @Test
    fun unknownGoogleTokenOpensGoogleRegistrationAndKnownFacebookTokenOpensTheMainScreen() {
        // What handleSignInResult does once Google's sign-in has given a token.
        val google = launcher()
        google.pendingToken = "google-token-new"
        google.pendingRegistrationType = RegistrationOptions.RegistrationType.GOOGLE
        // Taking the view model with the launcher as owner yields the same instance the launcher
        // observes, so its answer reaches the launcher.
        ViewModelProviders.of(google, ViewModelFactory(google)).get(LoginViewModel::class.java).loginViaSocial("google-token-new", "google")
        waitUntil { google.isFinishing }
        // An unknown Google token opens registration, and registration_options carries the GOOGLE
        // type and the token.
        val options = shadowOf(google).nextStartedActivity.getSerializableExtra("registration_options") as RegistrationOptions
        assertEquals(listOf(RegistrationOptions.RegistrationType.GOOGLE, "google-token-new"), listOf(options.type, options.token))

        val facebook = launcher()
        // facebook-token-sam belongs to an existing account, so the launcher goes straight to
        // MainActivity and the stored user becomes sam.
        facebook.facebookLoginReturns("facebook-token-sam")
        assertEquals(MainActivity::class.java.name, shadowOf(facebook).nextStartedActivity.component!!.className)
        waitUntil { storedUser()?.email == "sam@example.com" }
    }
}
