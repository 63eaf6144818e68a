/*
 * Drives a profile-info form used either for a new registration or, when built with a user, for
 * editing an existing profile. The companion factories put either a registration type or a user
 * into the arguments. onCreate checks which one is present, and that decides whether the password
 * and email fields show and whether the photo strip and view model are wired up. Field values live
 * in the fragment's own properties: text watchers, spinner listeners and the date picker write
 * them, and the display methods copy them back into the views. In edit mode the view model's user
 * LiveData fills those properties, while emissions that follow a photo delete only redraw the
 * photo slots. getRegistrationData packs the current properties into a RegistrationBasicInfo for
 * the host.
 */
package com.belberia.adamdateseve.registration

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.textfield.TextInputLayout
import com.jaredrummler.materialspinner.MaterialSpinner
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.commons.events.UserPhotoDeletedEvent
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.model.UserPhoto
import com.belberia.adamdateseve.registration.model.BaseRegistration
import com.belberia.adamdateseve.registration.model.RegistrationBasicInfo
import com.belberia.adamdateseve.viewmodel.UserPhotosViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements OnDateSetListener so the birthday picker reports straight back into the date
 * properties, and RegistrationDataListener so a host can pull the form contents through
 * getRegistrationData.
 */
class InfoFragment : Fragment(), DatePickerDialog.OnDateSetListener, RegistrationDataListener {
    /**
     * Keys for the instance-state bundle; onSaveInstanceState writes under them and
     * onActivityCreated reads them back with 0 or empty-string defaults.
     */
    private val EXTRA_YEAR = "year"
    private val EXTRA_MONTH = "month"
    private val EXTRA_DAY = "day"
    private val EXTRA_USERNAME = "username"
    private val EXTRA_GENDER = "gender"
    private val EXTRA_INTERESTED_IN = "interested_in"
    private val EXTRA_PASSWORD = "password"
    /**
     * Stays null in edit mode, so the password and email layouts are hidden there, because only
     * EMAIL makes them visible.
     */
    internal var registrationType: RegistrationOptions.RegistrationType? = null
    /**
     * Birthday parts. monthOfYear is zero-based as in Calendar, and a year or day of 0 means not
     * set, which displayDate and displayBirthdayPicker both test for.
     */
    internal var year: Int = 0
    internal var monthOfYear: Int = 0
    internal var dayOfMonth: Int = 0
    internal var username: String? = null
    internal var password: String? = null
    internal var email: String? = null
    /**
     * Spinner indexes, not codes: gender index 0 is male and 1 female, while interested-in index 0
     * is female and 1 male, matching the item order given in initSpinners.
     */
    internal var selectedGender: Int = 0
    internal var selectedInterestedIn: Int = 0
    /**
     * Local file URI of the cropped picture, set only by a successful crop; photoWebUrl holds the
     * existing remote photo shown in edit mode.
     */
    internal var photoUri: Uri? = null
    internal var photoWebUrl: String? = null
    internal var editModeEnabled: Boolean = false
    internal var userPhotosViewModel: UserPhotosViewModel? = null
    /**
     * Set by reloadUserPhotos so the next user emission only redraws the photo slots instead of
     * overwriting fields the user may have edited; the observer clears it after every emission.
     */
    internal var updatePhotoViews: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The registration type is checked first, so if both keys were present edit mode would
        // stay off. Only the presence of the user key is tested; the user's data arrives later
        // through the view model.
        if (arguments != null) {
            if (arguments!!.containsKey(EXTRA_REGISTRATION_TYPE)) {
                registrationType = arguments?.getSerializable(EXTRA_REGISTRATION_TYPE) as RegistrationOptions.RegistrationType
            } else if (arguments!!.containsKey(EXTRA_USER)) {
                editModeEnabled = true
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_basic_info, container, false)
    }

    /**
     * Listeners and visibility are set here because every helper looks views up through
     * requireView(). initViewModel runs last, so its observers start only after the inputs and
     * spinners are ready for loadDataIntoViews.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initSpinners()
        initInputFields()
        requireView().findViewById<AppCompatImageView>(R.id.image_profile).setOnClickListener { _ -> takePhoto() }
        requireView().findViewById<AppCompatTextView>(R.id.text_birthday).setOnClickListener { _ -> displayBirthdayPicker() }
        requireView().findViewById<TextInputLayout>(R.id.input_layout_info_password).visibility = if (registrationType === RegistrationOptions.RegistrationType.EMAIL) View.VISIBLE else View.GONE
        requireView().findViewById<TextInputLayout>(R.id.input_layout_info_email).visibility = if (registrationType === RegistrationOptions.RegistrationType.EMAIL) View.VISIBLE else View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.scrollViewUserPhotos).visibility = if (editModeEnabled) View.VISIBLE else View.GONE
        initViewModel()
    }

    /**
     * Returns at once outside edit mode, leaving userPhotosViewModel null, so deletePhoto and
     * reloadUserPhotos then do nothing. Observers are tied to viewLifecycleOwner, so they stop
     * when the view is destroyed.
     */
    fun initViewModel() {
        if (!editModeEnabled)
            return

        activity?.let {
            userPhotosViewModel = ViewModelProviders.of(this, ViewModelFactory(it)).get(UserPhotosViewModel::class.java)
            // A true delete result triggers a fresh user fetch; false or null is ignored.
            userPhotosViewModel?.deleteUserPhotoSuccess?.observe(viewLifecycleOwner, object : Observer<Boolean?> {
                override fun onChanged(t: Boolean?) {
                    if (t != null && t) {
                        reloadUserPhotos()
                    }
                }
            })
            // A normal emission fills both the form fields and the photo slots; an emission caused
            // by reloadUserPhotos redraws only the photos.
            userPhotosViewModel?.user?.observe(viewLifecycleOwner, object : Observer<User?> {
                override fun onChanged(t: User?) {

                    if (!updatePhotoViews) {
                        loadDataFromUserObject(t)
                        loadDataIntoViews()
                    }
                    showUserPhotos(t)
                    updatePhotoViews = false
                }
            })
        }

    }

    /**
     * The flag has to be set before getUser, so that when the refreshed user arrives the observer
     * skips reloading the text fields.
     */
    fun reloadUserPhotos() {
        Log.i("msg", "photo delted");
        updatePhotoViews = true
        userPhotosViewModel?.getUser()
    }

    /**
     * Maps the user into form state. Any gender other than m gives index 1 (female), and any
     * interested_in other than f gives index 1 (male), matching the spinner orders. A birthday of
     * 05-03-1990 parses to day 5, zero-based month 2 and year 1990; an unparsable or missing
     * birthday falls back to the current date.
     */
    fun loadDataFromUserObject(user: User?) {
        if (user == null) {
            return
        }
        username = user.name
        email = user.email
        photoWebUrl = user.photo
        selectedGender = if (user.gender != "m") 1 else 0
        selectedInterestedIn = if (user.interested_in != "f") 1 else 0
        val dateFormatter = SimpleDateFormat("dd-MM-yyyy")
        val calendar = Calendar.getInstance()
        val date = try {
            dateFormatter.parse(user.birthday)
        } catch(ex: Exception) {
            Date() //today
        }
        calendar.time = date
        year = calendar.get(Calendar.YEAR)
        monthOfYear = calendar.get(Calendar.MONTH)
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
    }


    /**
     * Walks the slot ids in order and gives slot i the i-th photo when one exists. Slots past the
     * end of the list, or every slot for a null user, get the placeholder; with three photos,
     * slots 4 and 5 show no_photo.
     */
    fun showUserPhotos(user: User?) {
        val loggedUserPhotos = user?.photos
        val imagesCount = loggedUserPhotos?.size ?: 0

        photoViewIDs.forEachIndexed { index, it ->
            val photoImageView = view?.findViewById<ImageView>(it)
            val photo = if (imagesCount > index && user != null) user.photos?.get(index) else null
            loadImageInView(photo, photoImageView)
        }
    }

    /**
     * The photo id goes into the view tag so a click can tell which photo to act on, and a null
     * photo clears the tag so onImageClicked ignores that slot. The thumbnail loads
     * asynchronously, and a failed load falls back to the placeholder. The click listener is
     * attached in both cases.
     */
    fun loadImageInView(userPhoto: UserPhoto?, photoImageView: ImageView?) {
        if (userPhoto == null) {
            photoImageView?.setImageResource(R.drawable.no_photo)
            photoImageView?.tag = null
        } else {
            photoImageView?.tag = userPhoto.id
            Ion.with(context)
                    .load(userPhoto.image_thumb)
                    .withBitmap()
                    .asBitmap()
                    .setCallback(object : FutureCallback<Bitmap?> {
                        override fun onCompleted(e: java.lang.Exception?, bitmap: Bitmap?) {
                            if (bitmap == null) {
                                photoImageView?.setImageResource(R.drawable.no_photo)
                            } else {
                                photoImageView?.setImageBitmap(bitmap)
                            }
                        }
                    })
        }

        photoImageView?.setOnClickListener { view: View -> this@InfoFragment.onImageClicked(view) }
    }


    /**
     * The list order decides which photo index each image view shows.
     */
    var photoViewIDs: kotlin.collections.ArrayList<Int> = arrayListOf(R.id.profileImage1, R.id.profileImage2, R.id.profileImage3, R.id.profileImage4, R.id.profileImage5)


    /**
     * Turns the tag string back into the photo id stored by loadImageInView.
     */
    fun onImageClicked(view: View) {
        // empty photo slots carry no tag
        var imageTag = view.tag?.toString() ?: return;
        showPopupMenu(view, imageTag.toInt())
    }

    /**
     * Only the delete item has an action, and every item click is reported as handled by returning
     * true.
     */
    fun showPopupMenu(view: View, photoId: Int) {
        activity?.let {
            val popup = PopupMenu(it, view)
            val inflater: MenuInflater = popup.menuInflater
            inflater.inflate(R.menu.photo_options, popup.menu)
            popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(p0: MenuItem?): Boolean {
                    val menuType = p0?.itemId
                    if (menuType != null && menuType == R.id.action_photo_delete) {
                        deletePhoto(photoId)
                    }
                    return true
                }

            })
            popup.show()
        }
    }

    /**
     * Uses the token of the user the view model currently holds; if no user has loaded yet, no
     * request is sent. Success comes back through deleteUserPhotoSuccess, which leads to
     * reloadUserPhotos.
     */
    fun deletePhoto(photoId: Int) {
        val loggedUser = userPhotosViewModel?.user?.value
        if (loggedUser != null) {
            userPhotosViewModel?.deleteUserPhoto(photoId, loggedUser.token)
        }
    }

    fun addPhoto() {

    }

    fun updatePhoto(photoId: Int) {

    }

    /**
     * Each watcher copies the whole current text into its property on every change. The properties
     * therefore mirror the fields, including when displayUsername sets the text in code.
     */
    fun initInputFields() {

        requireView().findViewById<EditText>(R.id.input_info_username)!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
                username = text.toString()
            }

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(editable: Editable) {}
        })

        requireView().findViewById<EditText>(R.id.input_info_password)!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
                password = text.toString()
            }

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(editable: Editable) {}
        })

        requireView().findViewById<EditText>(R.id.input_info_email)!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
                email = text.toString()
            }

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(editable: Editable) {}
        })
    }

    /**
     * Paired with the unregister in onStop, so this subscriber receives events only while the
     * fragment is started.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Restores the birthday parts, username and spinner indexes after recreation, then pushes them
     * into the views. Without saved state it still calls loadDataIntoViews, which shows the zero
     * defaults, so the birthday reads as not set.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            dayOfMonth = savedInstanceState.getInt(EXTRA_DAY, 0)
            monthOfYear = savedInstanceState.getInt(EXTRA_MONTH, 0)
            year = savedInstanceState.getInt(EXTRA_YEAR, 0)
            username = savedInstanceState.getString(EXTRA_USERNAME, "")
            selectedGender = savedInstanceState.getInt(EXTRA_GENDER, 0)
            selectedInterestedIn = savedInstanceState.getInt(EXTRA_INTERESTED_IN, 0)
        }
        loadDataIntoViews()
    }

    /**
     * Called from onActivityCreated and from the user observer in edit mode; each step reads the
     * current properties.
     */
    fun loadDataIntoViews() {
        displayDate()
        displayUsername()
        displaySpinnerValues()
        loadProfileImageFromWebUrl()

    }

    /**
     * Handles only the crop activity's result. On success the cropped file URI replaces any
     * earlier local photo and is shown at once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                photoUri = result.uri
                loadProfileImage()
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
            }
        }
    }

    /**
     * Writes the birthday parts, username and spinner indexes under the keys that
     * onActivityCreated reads.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(EXTRA_DAY, dayOfMonth)
        outState.putInt(EXTRA_MONTH, monthOfYear)
        outState.putInt(EXTRA_YEAR, year)
        outState.putString(EXTRA_USERNAME, username)
        outState.putInt(EXTRA_GENDER, selectedGender)
        outState.putInt(EXTRA_INTERESTED_IN, selectedInterestedIn)
        outState.putInt(EXTRA_PASSWORD, selectedInterestedIn)
        super.onSaveInstanceState(outState)
    }

    /**
     * The item order fixes what the stored indexes mean, which loadDataFromUserObject and
     * getRegistrationData rely on. The listeners store the picked position directly.
     */
    internal fun initSpinners() {
        requireView().findViewById<MaterialSpinner>(R.id.spinner_gender)!!.setItems(*arrayOf(getString(R.string.general_gender_male), getString(R.string.general_gender_female)))
        requireView().findViewById<MaterialSpinner>(R.id.spinner_interested_in)!!.setItems(*arrayOf(getString(R.string.general_gender_female), getString(R.string.general_gender_male)))
        requireView().findViewById<MaterialSpinner>(R.id.spinner_gender).setOnItemSelectedListener(MaterialSpinner.OnItemSelectedListener { _: MaterialSpinner, position: Int, _: Long, _: Any -> selectedGender = position })
        requireView().findViewById<MaterialSpinner>(R.id.spinner_interested_in).setOnItemSelectedListener(MaterialSpinner.OnItemSelectedListener { _: MaterialSpinner, position: Int, _: Long, _: Any -> selectedInterestedIn = position })
    }

    /**
     * Opens at the stored date when one is set, otherwise today. The month follows the year check
     * rather than its own zero test, so a stored January (month 0) still opens on January. The max
     * date is today minus 18 years, so a picked birthday is at least that far back.
     */
    internal fun displayBirthdayPicker() {
        val current = Calendar.getInstance()
        val pickerYear = if (year != 0) year else current.get(Calendar.YEAR)
        val pickerMonth = if (year != 0) monthOfYear else current.get(Calendar.MONTH)
        val pickerDay = if (dayOfMonth != 0) dayOfMonth else current.get(Calendar.DAY_OF_MONTH)
        val datePickerDialog = DatePickerDialog.newInstance(this, pickerYear, pickerMonth, pickerDay)
        val maxDate = Calendar.getInstance()
        maxDate.add(Calendar.YEAR, -18)
        datePickerDialog.maxDate = maxDate
        datePickerDialog.show(activity!!.supportFragmentManager, "Datepickerdialog")
    }

    /**
     * Picker months are zero-based like Calendar, so they are stored unchanged and only shifted in
     * getRegistrationData.
     */
    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        this.year = year
        this.monthOfYear = monthOfYear
        this.dayOfMonth = dayOfMonth
        displayDate()
    }

    /**
     * Starts from the current time with day, month and year replaced, so only those three fields
     * reach the dd.MM.yyyy output. A day or year of 0 shows the not-set text instead.
     */
    internal fun displayDate() {
        val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy")
        if (dayOfMonth > 0 && year > 0) {
            val cal = Calendar.getInstance()
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.YEAR, year)
            requireView().findViewById<AppCompatTextView>(R.id.text_birthday)!!.text = simpleDateFormat.format(cal.time)
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.text_birthday)!!.setText(R.string.birthday_not_set)
        }
    }

    internal fun displayUsername() {
        requireView().findViewById<EditText>(R.id.input_info_username)!!.setText(username)
    }

    internal fun displaySpinnerValues() {
        requireView().findViewById<MaterialSpinner>(R.id.spinner_gender)!!.setSelectedIndex(selectedGender)
        requireView().findViewById<MaterialSpinner>(R.id.spinner_interested_in)!!.setSelectedIndex(selectedInterestedIn)
    }

    /**
     * Starts the crop activity with a new timestamp-named .jpg in internal files as the output, so
     * each capture gets its own file. The fragment is passed to start, so the result arrives in
     * its onActivityResult.
     */
    internal fun takePhoto() {
        activity?.let {
            val file = File(activity?.filesDir, System.currentTimeMillis().toString() + ".jpg")
            val uri = Uri.fromFile(file)
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setOutputUri(uri)
                    .start(it.applicationContext, this)
        }
    }

    /**
     * Does nothing until a crop has produced photoUri.
     */
    internal fun loadProfileImage() {
        if (requireView().findViewById<AppCompatImageView>(R.id.image_profile) != null && photoUri != null)
            requireView().findViewById<AppCompatImageView>(R.id.image_profile)?.setImageURI(photoUri)
    }


    /**
     * Skips the download when photoWebUrl is null or empty, leaving the layout's own image in
     * place.
     */
    internal fun loadProfileImageFromWebUrl() {
        if (requireView().findViewById<AppCompatImageView>(R.id.image_profile) != null && !TextUtils.isEmpty(photoWebUrl)) {
            Ion.with(context)
                    .load(photoWebUrl)
                    .withBitmap()
                    .asBitmap()
                    .setCallback(object : FutureCallback<Bitmap?> {
                        override fun onCompleted(e: Exception?, bitmap: Bitmap?) {
                            // the view is gone once the user has left the screen
                            if (bitmap == null) {
                                view?.findViewById<AppCompatImageView>(R.id.image_profile)?.setImageResource(R.drawable.no_photo)
                            } else {
                                view?.findViewById<AppCompatImageView>(R.id.image_profile)?.setImageBitmap(bitmap)
                            }
                        }
                    })
        }
    }


    /**
     * The month is made one-based here, so a picked March (Calendar month 2) is sent as 3.
     * photoUri is null unless a crop succeeded.
     */
    override fun getRegistrationData(): BaseRegistration {
        return RegistrationBasicInfo(username, year, monthOfYear + 1, dayOfMonth, selectedGender, selectedInterestedIn, photoUri, password, email)
    }

    /**
     * Delivered on the main thread while the fragment is started. It only logs; the photo refresh
     * comes from the view model's delete result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserPhotoDeletedEvent(event: UserPhotoDeletedEvent) {
        Log.i("msg", "user photo deleted");
    }


    /**
     * The keys are shared by the factories and onCreate, and each factory sets exactly one of
     * them.
     */
    companion object {
        private val EXTRA_REGISTRATION_TYPE = "registration_type"
        private val EXTRA_USER = "user"

        /**
         * Builds a registration-mode instance; the type decides whether password and email are
         * shown.
         */
        fun withType(registrationType: RegistrationOptions.RegistrationType): Fragment {
            val fragment = InfoFragment()
            val args = Bundle()
            args.putSerializable(EXTRA_REGISTRATION_TYPE, registrationType)
            fragment.arguments = args
            return fragment
        }

        /**
         * Builds an edit-mode instance; onCreate checks only that the user key is present.
         */
        fun withUser(user: User): Fragment {
            val fragment = InfoFragment()
            val args = Bundle()
            args.putSerializable(EXTRA_USER, user)
            fragment.arguments = args
            return fragment
        }
    }
}
