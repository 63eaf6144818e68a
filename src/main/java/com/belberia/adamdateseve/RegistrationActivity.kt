/*
 * Collects a new user's registration data (profile photo, username, email and password for email
 * sign-up, gender, interest, birthday and location), validates it, and asks RegistrationViewModel
 * to create the account by email or by social token. Callers build the launch intent with
 * withOptions, and onCreate reads those options back before any setup step that checks the
 * registration type. The rest runs as a chain of LiveData observers: a created user triggers the
 * profile photo upload, and a finished upload opens MainActivity in a new task. Loading flags swap
 * the form for a progress bar, and a registration failure shows a toast.
 */
package com.belberia.adamdateseve

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.jaredrummler.materialspinner.MaterialSpinner
import com.belberia.adamdateseve.commons.UserHelper
import com.belberia.adamdateseve.commons.getSelectedGenderAsString
import com.belberia.adamdateseve.commons.getSelectedInterestedInAsString
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.registration.RegistrationOptions
import com.belberia.adamdateseve.registration.RegistrationOptions.RegistrationType
import com.belberia.adamdateseve.registration.activity.BaseRegistrationActivity
import com.belberia.adamdateseve.viewmodel.RegistrationViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory
import com.theartofdev.edmodo.cropper.CropImage
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

class RegistrationActivity : BaseRegistrationActivity() {

    /**
     * Must be assigned from the intent extras before initInputLayouts, isRegistrationDataValid or
     * registerUser read its type.
     */
    internal lateinit var registrationOptions: RegistrationOptions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        val toolbar = findViewById<Toolbar>(R.id.toolbarRegistration)

        initActionBar(toolbar)

        val extras = intent.extras

        if (extras != null) {
            // The cast requires the extra to hold a RegistrationOptions, which is what withOptions
            // stores under the same key.
            registrationOptions =
                extras.getSerializable(EXTRA_REGISTRATION_OPTIONS) as RegistrationOptions
        }

        // View models are set up before the click listeners, so viewModel exists by the time a
        // submit click reaches registerUser.
        initViewModels()
        initInputLayouts()
        initSpinners()
        initClickListeners()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Only crop results are handled here. If the crop is cancelled or fails, photoUri keeps
        // its previous value.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(intent)
            if (resultCode == Activity.RESULT_OK) {
                // Storing the URI is what satisfies the photo check in isRegistrationDataValid and
                // supplies the path for tryUploadProfileImage later.
                photoUri = result.uri
                getImageDimens(result.uri)
                loadProfileImage()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    @Deprecated("used only for testing")
    fun getImageDimens(uri: Uri) {
        // With inJustDecodeBounds set, decodeFile reads only the image header and fills outWidth
        // and outHeight without allocating pixel memory; if decoding fails both stay -1.
        val bmOptions = BitmapFactory.Options()
        bmOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(File(uri.path).absolutePath, bmOptions)

        val imageWidth = bmOptions.outWidth
        val imageHeight = bmOptions.outHeight
        // Logs height before width, so a 1080-wide, 720-high image prints "720x1080".
        Log.i("msg", "image dimensions ${imageHeight}x${imageWidth}")
    }

    override fun initClickListeners() {
        findViewById<CircleImageView>(R.id.image_profile).run {
            this.setOnClickListener { takePhoto() }
        }

        findViewById<AppCompatTextView>(R.id.text_birthday).run {
            this.setOnClickListener { displayBirthdayPicker() }
        }

        findViewById<AppCompatButton>(R.id.button_submit_registration).run {
            this.setOnClickListener { _ -> registerUser() }
        }

        findViewById<AppCompatTextView>(R.id.text_location).run {
            this.setOnClickListener {
                displayPlacePickerScreen()
            }
        }
    }

    /**
     * Only EMAIL registration shows the email and password fields. isRegistrationDataValid checks
     * those fields only for EMAIL too, so hidden fields never block other registration types.
     */
    override fun initInputLayouts() {
        val inputLayoutPassword = findViewById<TextInputLayout>(R.id.input_layout_info_password)
        inputLayoutPassword.visibility =
            if (registrationOptions.type == RegistrationOptions.RegistrationType.EMAIL) View.VISIBLE else View.GONE

        val inputLayoutEmail = findViewById<TextInputLayout>(R.id.input_layout_info_email)
        inputLayoutEmail.visibility =
            if (registrationOptions.type == RegistrationOptions.RegistrationType.EMAIL) View.VISIBLE else View.GONE
    }

    override fun initViewModels() {
        viewModel = ViewModelProviders.of(this, ViewModelFactory(this))
            .get(RegistrationViewModel::class.java)

        // A non-null created user starts the photo upload step rather than navigating directly.
        viewModel.user.observe(this, Observer {
            if (it != null) {
                tryUploadProfileImage(it)
            }
        })

        // Both loading flags drive the same showProgress, so whichever emits last decides whether
        // the form or the progress bar is visible.
        viewModel.loadingVisibility.observe(this, Observer {
            if (it != null) {
                showProgress(it)
            }
        })

        viewModel.loadingProfilePhotoVisibility.observe(this, Observer {
            if (it != null) {
                showProgress(it)
            }
        })

        // Any non-null photo value means the upload finished, which is the only point after an
        // upload where navigation to MainActivity happens.
        viewModel.photo.observe(this, Observer {
            if (it != null) {
                openNextActivity()
            }
        })

        viewModel.userRegistrationFailed.observe(this, Observer {
            // The null check is needed because the LiveData holds a nullable Boolean; only an
            // explicit true shows the failure toast.
            if (it != null && it) {
                displayRegistrationFailed()
            }
        })
    }

    override fun initSpinners() {
        val spinnerGender = findViewById<MaterialSpinner>(R.id.spinner_gender)
        // registerUser converts the selected index, not the label, so item order is significant:
        // for gender, index 0 is male and 1 is female.
        spinnerGender.setItems(
            getString(R.string.general_gender_male),
            getString(R.string.general_gender_female)
        )

        val spinnerInterestedIn = findViewById<MaterialSpinner>(R.id.spinner_interested_in)
        // The order here is the reverse of the gender spinner, so index 0 means female;
        // getSelectedInterestedInAsString turns this index into the value sent.
        spinnerInterestedIn.setItems(
            getString(R.string.general_gender_female),
            getString(R.string.general_gender_male)
        )
    }

    override fun displayDate() {
        val dateFormat = SimpleDateFormat("dd.MM.yyyy")

        // A zero day or year means no birthday has been picked yet. monthOfYear is zero-based like
        // Calendar.MONTH, so day 5, month 2, year 1990 renders as "05.03.1990".
        if (dayOfMonth > 0 && year > 0) {
            val date = Calendar.getInstance()
            date.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            date.set(Calendar.MONTH, monthOfYear)
            date.set(Calendar.YEAR, year)

            findViewById<AppCompatTextView>(R.id.text_birthday).text =
                dateFormat.format(date.time)
        } else {
            findViewById<AppCompatTextView>(R.id.text_birthday).setText(R.string.birthday_not_set)
        }
    }

    internal fun loadProfileImage() {
        val imgProfile = findViewById<CircleImageView>(R.id.image_profile)

        // photoUri stays null until a crop succeeds; in that case the current image is left
        // unchanged.
        if (imgProfile != null && photoUri != null) {
            imgProfile.setImageURI(photoUri)
        }
    }

    internal fun openNextActivity() {
        val newIntent = Intent(applicationContext, MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes this activity and the rest of the sign-up
        // stack, so Back from MainActivity cannot return to registration.
        newIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(newIntent)
        finish()
    }

    internal fun registerUser() {
        if (isRegistrationDataValid()) {
            val username = findViewById<EditText>(R.id.input_info_username).text.toString()
            val email = findViewById<EditText>(R.id.input_info_email).text.toString()
            val password = findViewById<EditText>(R.id.input_info_password).text.toString()

            val genderSpinner = findViewById<MaterialSpinner>(R.id.spinner_gender)
            val gender = genderSpinner.selectedIndex.getSelectedGenderAsString()

            val interestedInSpinner = findViewById<MaterialSpinner>(R.id.spinner_interested_in)

            val interestedIn = interestedInSpinner.selectedIndex.getSelectedInterestedInAsString()

            // The zero-based month is shifted for UserHelper, so March, stored as 2, is passed as
            // 3.
            val birthday = UserHelper.getBirthdayAsString(dayOfMonth, monthOfYear + 1, year)

            if (registrationOptions.type == RegistrationType.EMAIL) {
                viewModel.createUserViaEmail(
                    username,
                    email,
                    password,
                    currentLocationLatitude!!.toFloat(),
                    currentLocationLongitude!!.toFloat(),
                    currentLocationAddress!!,
                    birthday,
                    gender,
                    interestedIn
                )
            } else {
                // Social sign-up sends the provider token instead of an email and password; the
                // token is not checked during validation.
                viewModel.createSocialUser(
                    username,
                    birthday,
                    currentLocationLatitude!!.toFloat(),
                    currentLocationLongitude!!.toFloat(),
                    currentLocationAddress!!,
                    registrationOptions.token!!,
                    gender,
                    interestedIn,
                    registrationOptions.type.toString().toLowerCase()
                )
            }
        }
    }

    internal fun isRegistrationDataValid(): Boolean {
        // Every failed check adds a message instead of returning early, so one dialog lists all
        // missing fields at once.
        val incompleteValues = mutableListOf<String>()

        if (photoUri == null) {
            incompleteValues.add(getString(R.string.registration_required_profile_photo))
        }

        var editText = findViewById<EditText>(R.id.input_info_username)

        if (TextUtils.isEmpty(editText.text.trim())) {
            incompleteValues.add(getString(R.string.registration_required_username))
        }

        if (registrationOptions.type == RegistrationType.EMAIL) {
            editText = findViewById(R.id.input_info_password)

            val password = editText.text.trim()

            // The length is counted after trimming, so "  abc  " counts as 3 characters and is
            // rejected as shorter than 6.
            if (password.isEmpty()) {
                incompleteValues.add(getString(R.string.registration_required_password))
            } else if (password.length < 6) {
                incompleteValues.add(getString(R.string.registration_required_password_min_6_chars))
            }
        }

        if (registrationOptions.type == RegistrationType.EMAIL) {
            editText = findViewById(R.id.input_info_email)

            val email = editText.text.trim()

            // An empty email and one that fails the address pattern add the same message.
            if (email.isEmpty()) {
                incompleteValues.add(getString(R.string.registration_required_email))
            } else {
                if (!Patterns.EMAIL_ADDRESS.matcher(editText.text.trim())
                        .matches()
                ) {
                    incompleteValues.add(getString(R.string.registration_required_email))
                }
            }
        }

        if (dayOfMonth == 0 || year == 0) {
            incompleteValues.add(getString(R.string.registration_required_birthday))
        } else {
            // The date is assembled like displayDate's; getAge must report at least 18, so an age
            // of 17 is rejected.
            val date = Calendar.getInstance()
            date.set(Calendar.YEAR, year)
            date.set(Calendar.MONTH, monthOfYear)
            date.set(Calendar.DATE, dayOfMonth)

            val age = UserHelper.getAge(date.time)

            if (age <= 17) {
                incompleteValues.add(getString(R.string.registration_required_age_18))
            }
        }

        // All three location values are required because registerUser asserts each one non-null.
        if (currentLocationLatitude == null || currentLocationLongitude == null || currentLocationAddress == null) {
            incompleteValues.add(getString(R.string.registration_required_location))
        }

        if (incompleteValues.size > 0) {
            val missingInfo = StringBuilder()

            // Each entry gets a trailing SEPARATOR, then the last one is cut off by its length, so
            // entries A and B become A, SEPARATOR, B.
            incompleteValues
                .forEach { missingInfo.append(it).append(SEPARATOR) }

            // remove last separator
            val missingInfoText = missingInfo
                .toString()
                .substring(0, missingInfo.toString().length - SEPARATOR.length)

            // The dialog only informs the user. Its OK button has no listener, and the false
            // return value is what stops registerUser.
            AlertDialog.Builder(this)
                .setTitle(R.string.general_dialog_title_info)
                .setMessage(
                    String.format(
                        getString(R.string.registration_required_fields),
                        missingInfoText
                    )
                )
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show()
        }

        return incompleteValues.size == 0
    }

    internal fun showProgress(visible: Boolean) {
        // runOnUiThread runs the block at once on the main thread and posts it from any other
        // thread. While loading, the form is removed from layout and the progress bar is shown.
        runOnUiThread {
            findViewById<LinearLayout>(R.id.layoutRegistration).visibility =
                if (visible) View.GONE else View.VISIBLE

            findViewById<ProgressBar>(R.id.progress).visibility =
                if (visible) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun showSnackbar(mainTextStringId: Int, actionStringId: Int, listener: View.OnClickListener) {
        // LENGTH_INDEFINITE keeps the snackbar up until its action is tapped or it is dismissed.
        Snackbar.make(
            findViewById(R.id.scrollviewRegistration),
            getString(mainTextStringId),
            Snackbar.LENGTH_INDEFINITE
        )
            .setAction(getString(actionStringId), listener).show()
    }

    override fun showPermissionRationale() {
        // Tapping OK requests the fine location permission again after the rationale.
        showSnackbar(R.string.permission_rationale, android.R.string.ok) {
            requestAccessFineLocationPermission()
        }
    }

    override fun showPermissionDeniedMessage() {
        // After a denial, the action opens the app's system settings, where the permission can be
        // granted manually.
        showSnackbar(R.string.permission_denied_explanation, R.string.settings) {
            startApplicationSettingsActivity()
        }
    }

    override fun updateLocationUI() {
        val address = currentLocationAddress
        // A null address leaves the previous location text in place.
        if (address != null) {
            findViewById<AppCompatTextView>(R.id.text_location).run {
                this.text = address
            }
        }
    }

    fun tryUploadProfileImage(user: User) {
        // upload the cropped photo if there is one, otherwise continue straight away
        photoUri?.path?.let {
            val token = user.token
            viewModel.uploadProfilePicture(it, token)
            return
        }

        openNextActivity()
    }

    fun displayRegistrationFailed() {
        // The isFinishing check skips the toast once the activity is closing, for example after
        // openNextActivity has called finish.
        if (isFinishing) {
            return
        }

        Toast.makeText(
            this,
            R.string.registration_failed_write_new_email,
            Toast.LENGTH_LONG
        ).show()
    }

    override fun isGpsLocationRequired(): Boolean {
        // Returning true tells the base class this screen needs a GPS location.
        return true
    }

    companion object {
        private const val EXTRA_REGISTRATION_OPTIONS = "registration_options"

        /**
         * Builds the launch intent, storing the options as a Serializable extra under the same key
         * onCreate reads.
         */
        fun withOptions(context: Context, registrationOptions: RegistrationOptions): Intent {
            return Intent(context, RegistrationActivity::class.java).apply {
                putExtras(Bundle().apply {
                    putSerializable(EXTRA_REGISTRATION_OPTIONS, registrationOptions)
                })
            }
        }
    }
}
