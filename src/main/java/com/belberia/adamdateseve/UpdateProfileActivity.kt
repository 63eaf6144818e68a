/*
 * Lets a signed-in user edit their profile: description, name, email, password, gender, interest,
 * birthday, location, a main profile photo and up to five extra photos. Two view models feed it
 * through LiveData. The photos view model supplies the loaded user and the photo list, and handles
 * extra-photo upload and delete. The registration view model handles the main photo and the
 * profile update. A photo tap sets a flag and starts a crop activity; onActivityResult reads that
 * flag to pick the upload path, and the flags survive recreation through the instance state
 * bundle. Submitting first runs local validation, which shows one dialog listing every error, then
 * sends the update with the loaded user's token.
 */
package com.belberia.adamdateseve

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.snackbar.Snackbar
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.belberia.adamdateseve.commons.UserHelper
import com.belberia.adamdateseve.commons.getSelectedGenderAsInteger
import com.belberia.adamdateseve.commons.getSelectedGenderAsString
import com.belberia.adamdateseve.commons.getSelectedInterestedInAsInteger
import com.belberia.adamdateseve.commons.getSelectedInterestedInAsString
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.model.UserPhoto
import com.belberia.adamdateseve.registration.RegistrationOptions.RegistrationType
import com.belberia.adamdateseve.registration.activity.BaseRegistrationActivity
import com.belberia.adamdateseve.viewmodel.RegistrationViewModel
import com.belberia.adamdateseve.viewmodel.UserPhotosViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import kotlinx.android.synthetic.main.activity_update_profile.*

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class UpdateProfileActivity : BaseRegistrationActivity(){

    internal var imageUploadDialog: Dialog? = null //reference to the image upload progress dialog
    internal var userPhotosViewModel: UserPhotosViewModel? = null

    /**
     * Slots for extra photos in display order; slot i shows the i-th photo of the user's list, so
     * this list caps how many are shown at five.
     */
    var photoViewIDs = arrayListOf<Int>(
        R.id.profileImage1,
        R.id.profileImage2,
        R.id.profileImage3,
        R.id.profileImage4,
        R.id.profileImage5
    )

    /**
     * Set just before a crop activity is launched and read in onActivityResult to route the
     * cropped image; both are cleared after any crop result.
     */
    var requestedGenericImageUpload : Boolean = false
    var requestedMainProfilePhotoUpload : Boolean = false

    companion object {
        /**
         * Bundle keys for the two request flags above.
         */
        var REQUESTED_GENERIC_PHOTO_UPLOAD : String = "requested_prof_photo_upload"
        var REQUESTED_MAIN_PROFILE_PHOTO_UPLOAD : String = "requested_main_prof_photo_upload"
    }

    /**
     * Taken from the loaded user; until then it is null and initInputLayouts leaves the email and
     * password fields as laid out.
     */
    var userRegistrationType : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_profile)

        initActionBar()
        // Restoring the flags in onCreate, not only in onRestoreInstanceState, makes them
        // available from the earliest lifecycle step, so a crop result delivered to a recreated
        // activity is still routed.
        loadInstanceState(savedInstanceState)
        initViewModels()
        initInputLayouts()
        // Spinners get their items here, within onCreate, and LiveData only delivers to observers
        // once the activity is started, so displayUserData finds the items in place before it sets
        // selected indexes.
        initSpinners()
        initClickListeners()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        loadInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so both flags are in the bundle; if the system recreates the
        // activity while the crop screen is open, the restored flags still say which upload to
        // start.
        outState.putBoolean(REQUESTED_GENERIC_PHOTO_UPLOAD, requestedGenericImageUpload)
        outState.putBoolean(REQUESTED_MAIN_PROFILE_PHOTO_UPLOAD, requestedMainProfilePhotoUpload)
        super.onSaveInstanceState(outState)
    }

    /**
     * A null bundle (first launch) leaves both flags as they are; a missing key reads as false.
     */
    fun loadInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.run {
            requestedGenericImageUpload = getBoolean(REQUESTED_GENERIC_PHOTO_UPLOAD)
            requestedMainProfilePhotoUpload = getBoolean(REQUESTED_MAIN_PROFILE_PHOTO_UPLOAD)
        }
    }

    //to show back button on the action bar
    fun initActionBar(){
        setSupportActionBar(toolbarUpdateProfile)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    override fun initInputLayouts() {
        //on initialisation depending on registration type update the fields
        userRegistrationType?.let {
            // Only the EMAIL registration type shows password and email; any other non-null type
            // hides both, and isUpdatedProfileDataValid skips those checks for it too.
            input_layout_info_password.visibility = if(RegistrationType.EMAIL.toString().equals(it, true)) View.VISIBLE else View.GONE
            input_layout_info_email.visibility = if(RegistrationType.EMAIL.toString().equals(it, true)) View.VISIBLE else View.GONE

        }
    }

    override fun initViewModels() {
        // The whole form stays hidden behind the progress indicator until the user LiveData emits,
        // even if it emits null.
        showProgress(true)

        userPhotosViewModel = ViewModelProviders.of(this, ViewModelFactory(this))
            .get(UserPhotosViewModel::class.java)

        // A successful delete or extra-photo upload does not patch the grid directly; it refetches
        // the photo list, which then arrives through userUpdatedPhotos.
        userPhotosViewModel?.deleteUserPhotoSuccess?.observe(this, Observer {
            if(it == true) reloadUserPhotos()
        })

        //observe data properties from view model to display data when the changes
        userPhotosViewModel?.user?.observe(this, Observer{
            showProgress(false)

            it?.let{
                displayUserData(it)
            }
        })

        // The loading flags of both view models drive the same single upload dialog.
        userPhotosViewModel?.loadingPhotoVisibility?.observe(this, Observer {
            it?.let {
                toggleDisplayImageProgressDialog(it)
            }
        })


        userPhotosViewModel?.userUpdatedPhotos?.observe(this, Observer {
            it?.let {
                showUserPhotos(it)
            }
        })

        userPhotosViewModel?.uploadedGenericPhotoSuccess?.observe(this, Observer {
            if(it == true) reloadUserPhotos()
        })

        //send only fragment activity context so it can be called directly as viewModel is inside the fragment activity
        viewModel = ViewModelProviders.of(this, ViewModelFactory(this)).get(RegistrationViewModel::class.java)

        // The registration view model publishes the main photo URL after an upload; it goes
        // straight into image_profile.
        viewModel.photo.observe(this, Observer {
            it?.let {
                loadProfileImageFromWebUrl(it)
            }
        })

        viewModel.loadingProfilePhotoVisibility.observe(this, Observer {
            it?.let {
                toggleDisplayImageProgressDialog(it)
            }
        })

        viewModel.loadingVisibility.observe(this, Observer {
            it?.let{
                showProgress(it)
            }
        })

        // Success and failure come through separate LiveData, each showing a toast only on true.
        viewModel.userProfileUpdated.observe(this, Observer {
            if(it == true) showUpdatedProfileMessage(true)
        })

        viewModel.userProfileUpdateFailed.observe(this, Observer {
            if(it == true) showUpdatedProfileMessage(false)
        })
    }

    fun reloadUserPhotos(){
        userPhotosViewModel?.getUserPhotos()
    }

    fun toggleDisplayImageProgressDialog(visible : Boolean){
        if(visible){
            showImageUploadProgressDialog()
        }else{
            closeImageUploadProgressDialog()
        }
    }

    /**
     * Closing on pause drops the dialog when the activity leaves the foreground; it comes back
     * only when a loading LiveData next emits true.
     */
    override fun onPause(){
        super.onPause()
        //hide image upload dialog when user backgrounds the app
        closeImageUploadProgressDialog()
    }

    /**
     * Fills the form from a loaded user; the registration type is stored first because
     * initInputLayouts, called again below, depends on it.
     */
    fun displayUserData(user: User){
        userRegistrationType = user.registration_type

        loadProfileImageFromWebUrl(user.photo)

        input_info_description.setText(user.description)
        //username
        input_info_username.setText(user.name)
        //email
        input_info_email.setText(user.email)
        //gender
        spinner_gender.selectedIndex = user.gender ?. getSelectedGenderAsInteger() ?: 0
        //interested in
        spinner_interested_in.selectedIndex = user.interested_in ?. getSelectedInterestedInAsInteger() ?: 0

        // At onCreate the type was still null, so field visibility is only settled by this second
        // call.
        initInputLayouts()

        //birthday
        val birthday = SimpleDateFormat("dd-MM-yyyy").let {
            // Birthday is expected as dd-MM-yyyy; if it is missing or malformed the parse throws
            // and today's date is used instead.
            try {
                it.parse(user.birthday)
            }catch(e: Exception){
                Date()
            }
        }
        val calendar = Calendar.getInstance().apply {time = birthday}
        // For example "05-03-1990" gives year 1990, monthOfYear 2 (Calendar months count from
        // zero) and dayOfMonth 5, which displayDate then shows as 05.03.1990.
        year = calendar.get(Calendar.YEAR)
        monthOfYear = calendar.get(Calendar.MONTH)
        dayOfMonth = calendar.get(Calendar.DATE)
        displayDate()
        //location
        currentLocationLatitude = user.latitude.toDouble()
        currentLocationLongitude = user.longitude.toDouble()
        currentLocationAddress = user.address
        updateLocationUI()

        //user photos
        showUserPhotos(user.photos)
    }

    /**
     * A null list leaves the grid untouched. With three photos, slots 0 to 2 show them and slots 3
     * and 4 get the placeholder; photos beyond the fifth are not shown.
     */
    fun showUserPhotos(userPhotos : List<UserPhoto>?){
        userPhotos?.let{
            var numOfPhotos = userPhotos.size

            for((index, imageId) in photoViewIDs.withIndex()){
                loadUserPhoto(if(numOfPhotos > index){
                    userPhotos[index]
                }else{
                    null
                }, findViewById<ImageView>(imageId))
            }
        }
    }

    fun loadUserPhoto(userPhoto: UserPhoto?, photoImageView: ImageView?){
        // The ImageView tag carries the photo id: null marks an empty slot, which onImageClicked
        // treats as a request to add a photo.
        if(userPhoto == null){
            photoImageView?.setImageResource(R.drawable.no_photo)
            photoImageView?.tag = null
        }else{
            photoImageView?.tag = userPhoto.id

            // Ion loads the thumbnail asynchronously; on failure the callback gets a null bitmap
            // and the placeholder is shown.
            Ion.with(this).load(userPhoto.image_thumb).withBitmap().asBitmap().setCallback(object : FutureCallback<Bitmap> {
                override fun onCompleted(e: Exception?, bitmap: Bitmap?) {
                    if(bitmap == null){
                        photoImageView?.setImageResource(R.drawable.no_photo)
                    }else{
                        photoImageView?.setImageBitmap(bitmap)
                    }
                }
            })
        }

        // The listener is set for filled and empty slots alike, replacing any earlier one, so
        // after a reload each slot's click follows its new tag.
        photoImageView?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onImageClicked(v!!)
            }
        })
    }

    fun onImageClicked(view : View){
        //if tag is not null then the image is already uploaded, ask to delete it,
        // else right now take a photo
        if(view.tag != null){
            // The tag holds the photo id; it goes through its string form to get the Int that the
            // delete call takes.
            showPhotosPopupMenu(view, view.tag.toString().toInt()) //show the photo options for the specific photo
        }else{
            takeProfilePhoto()
        }
    }

    fun showPhotosPopupMenu(view: View, photoId : Int){
        val popupMenu = PopupMenu(this, view)
        popupMenu.menuInflater.inflate(R.menu.photo_options, popupMenu.menu)
        // Only the delete item has an action; every item click is reported as handled.
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener{
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                when(item?.itemId){
                    R.id.action_photo_delete -> {
                        deletePhoto(photoId)
                    }
                }
                return true
            }
        })
        popupMenu.show()
    }

    fun deletePhoto(photoId : Int){
        // Deletion needs the loaded user's token; before the user is loaded this does nothing. The
        // result arrives via deleteUserPhotoSuccess, which reloads the grid.
        userPhotosViewModel?.user?.value?.let{user->
            userPhotosViewModel?.deleteUserPhoto(photoId, user.token)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only crop results are handled here; everything else goes to the base class.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if(resultCode == Activity.RESULT_OK){
                // Each flag is checked on its own, so the uri goes to whichever upload path was
                // requested; a cancelled or failed crop skips both.
                if(requestedGenericImageUpload)
                    uploadUserPhoto(result.uri)

                if(requestedMainProfilePhotoUpload)
                    uploadMainUserPhoto(result.uri)
            }

            // Cleared for every crop result, success or not, so a later crop is not routed by a
            // stale flag.
            clearTakePhotoFlags()
        }else{
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun clearTakePhotoFlags(){
        requestedGenericImageUpload = false
        requestedMainProfilePhotoUpload = false
    }

    internal fun takeProfilePhoto(){
        requestedGenericImageUpload = true
        // Output goes to a new file in app-private storage named by the current time in
        // milliseconds, so each crop gets its own file; the crop size is capped by the generic
        // photo limits.
        CropImage.activity()
            .setGuidelines(CropImageView.Guidelines.ON)
            .setRequestedSize(GENERIC_PHOTO_MAX_WIDTH,
                GENERIC_PHOTO_MAX_HEIGHT)
            .setOutputUri(Uri.fromFile(File(this.filesDir, "${System.currentTimeMillis()}.jpg")))
            .start(this)
    }

    internal fun loadProfileImageFromWebUrl(photoWebUrl : String?){
        image_profile?.let{
            photoWebUrl?.let{
                // A null or empty URL keeps whatever image is shown; a failed download replaces it
                // with the placeholder.
                if(TextUtils.isEmpty(it))
                    return
                else{
                    Ion.with(this).load(photoWebUrl).withBitmap().asBitmap().setCallback(object : FutureCallback<Bitmap> {
                        override fun onCompleted(e: Exception?, bitmap: Bitmap?) {
                            if(bitmap == null){
                                image_profile.setImageResource(R.drawable.no_photo)
                            }else{
                                image_profile.setImageBitmap(bitmap)
                            }
                        }
                    })
                }
            }
        }
    }

    fun uploadUserPhoto(photoUri : Uri){
        getImageDimens(photoUri)//only used for testing - logs photo width and height
        // Both uploads need the loaded user's token and the file path of the cropped image; if
        // either is missing nothing is uploaded. Extra photos go to the photos view model, while
        // uploadMainUserPhoto below sends the main photo through the registration view model.
        userPhotosViewModel?.user?.value?.let{user->
            photoUri.path?.let{path->
                userPhotosViewModel?.uploadUserPhoto(path, user.token)
            }
        }
    }

    fun uploadMainUserPhoto(photoUri : Uri){
        getImageDimens(photoUri)//only used for testing - logs photo width and height
        userPhotosViewModel?.user?.value?.let{user->
            photoUri.path?.let{path->
                viewModel.uploadProfilePicture(path, user.token)
            }
        }
    }

    override fun initSpinners() {
        // Item order sets the indexes that displayUserData and updateUser convert to and from
        // stored values, so it has to stay in step with those conversion helpers; the interest
        // spinner lists female first.
        spinner_gender.setItems(getString(R.string.general_gender_male),
            getString(R.string.general_gender_female))

        spinner_interested_in.setItems(getString(R.string.general_gender_female),
            getString(R.string.general_gender_male))
    }

    override fun displayDate() {
        val DATE_FORMAT = "dd.MM.yyyy"
        val sdf = SimpleDateFormat(DATE_FORMAT)
        // A day or year of zero means no birthday picked yet; the month is not checked because
        // zero is a valid month here.
        if(dayOfMonth > 0 && year > 0) {
            val cal = Calendar.getInstance()
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.YEAR, year)
            text_birthday.text = sdf.format(cal.time)
        }else{
            text_birthday.setText(R.string.birthday_not_set)
        }
    }

    override fun initClickListeners() {
        image_profile.setOnClickListener{
            // The main photo flag is set before takePhoto so onActivityResult sends the crop to
            // uploadMainUserPhoto.
            requestedMainProfilePhotoUpload = true
            takePhoto()
        }

        text_birthday.setOnClickListener{
            displayBirthdayPicker()
        }

        button_submit_profile_update.setOnClickListener{
            updateUser()
        }

        text_location.setOnClickListener{
            displayPlacePickerScreen()
        }
    }

    override fun showPermissionRationale() {
        // The snackbar action asks again for fine location permission.
        showSnackbar(R.string.permission_rationale, android.R.string.ok, View.OnClickListener {
            requestAccessFineLocationPermission()
        })
    }

    override fun showPermissionDeniedMessage() {
        // The action opens the app's system settings, where the permission can be granted by hand.
        showSnackbar(R.string.permission_denied_explanation,
            R.string.settings, View.OnClickListener {
                startApplicationSettingsActivity()
            })
    }

    override fun isGpsLocationRequired(): Boolean {
        return false
    }

    override fun updateLocationUI() {
        currentLocationAddress?.let{
            text_location.setText(it)
        }
    }

    override fun showSnackbar(mainTextStringId: Int, actionStringId: Int, listener: View.OnClickListener) {
        // LENGTH_INDEFINITE keeps the message up until its action is tapped or it is dismissed.
        Snackbar.make(findViewById<ScrollView>(R.id.scrollviewUpdateProfile),
            getString(mainTextStringId),
            Snackbar.LENGTH_INDEFINITE)
            .setAction(getString(actionStringId), listener).show()
    }

    internal fun showProgress(visible : Boolean){
        // Posted to the UI thread so callers on any thread can toggle it; while loading, the form
        // is removed from layout and only the progress view shows.
        runOnUiThread(object : Runnable{
            override fun run() {
                layoutUpdateProfile.visibility = if(visible) View.GONE else View.VISIBLE
                progress.visibility = if(visible) View.VISIBLE else View.INVISIBLE
            }
        })

    }

    fun updateUser(){
        // Validation shows its own error dialog, so an invalid form just returns here.
        if(!isUpdatedProfileDataValid()) return

        val username = input_info_username.text.toString()
        val email = input_info_email.text.toString()
        val password = input_info_password.text.toString()
        val gender = spinner_gender.selectedIndex.getSelectedGenderAsString()
        val interestedIn = spinner_interested_in.selectedIndex.getSelectedInterestedInAsString()
        // Month is held from zero, so one is added for the birthday string.
        val birthday = UserHelper.getBirthdayAsString(dayOfMonth, monthOfYear+1, year)
        val description = input_info_description.text.toString()

        // Sent only when the user is loaded, since its token is needed. The location !! operators
        // are reached only after isUpdatedProfileDataValid has rejected any null latitude,
        // longitude or address. An empty password is passed on as is, since validation allows it.
        userPhotosViewModel?.user?.value?.let{user->
            viewModel.updateUserProfile(
                username,
                email,
                password,
                birthday,
                currentLocationLatitude!!.toFloat(),
                currentLocationLongitude!!.toFloat(),
                currentLocationAddress!!,
                gender, interestedIn,
                description,
                user.token
            )
        }

    }

    @Deprecated(message = "used only for testing")
    fun getImageDimens(uri : Uri){
        // inJustDecodeBounds makes decodeFile read only the image size into options without
        // decoding pixels.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true

        BitmapFactory.decodeFile(File(uri.path).absolutePath, options)
        val imageWidth = options.outWidth
        val imageHeight = options.outHeight

        Log.i("msg", "image dimensions ${imageHeight}x${imageWidth}")

    }

    fun showImageUploadProgressDialog(){
        // Closing first drops any earlier dialog so imageUploadDialog refers to one dialog at a
        // time.
        closeImageUploadProgressDialog() //make sure is closed

        imageUploadDialog = ProgressDialog.show(this, "",
            getString(R.string.settings_update_profile_uploading_photo), true)

        imageUploadDialog?.show()
    }

    fun closeImageUploadProgressDialog(){
        // Does nothing when no dialog is held; otherwise dismisses it if showing and drops the
        // reference.
        imageUploadDialog?.let{
            if(it.isShowing){
                it.dismiss()
            }
            imageUploadDialog = null
        }
    }

    internal fun isUpdatedProfileDataValid() : Boolean{
        //error dialog lines, each line will represent one error field and the lines will be joined with SEPARATOR
        val errLines = ArrayList<String>()

        //check name
        if(TextUtils.isEmpty(input_info_username.text.trim())){
            errLines.add(getString(R.string.registration_required_username))
        }

        userRegistrationType?.let{
            //check password
            if(RegistrationType.EMAIL.toString().equals(it, true)){
                // Password is optional on update: empty passes, 1 to 5 characters after trimming
                // fail, 6 or more pass.
                if(input_info_password.text.trim().length > 0 && input_info_password.text.trim().length < 6){
                    errLines.add(getString(R.string.registration_required_password_min_6_chars))
                }
            }

            //check email
            if(RegistrationType.EMAIL.toString().equals(it, true)){
                // Email is required for EMAIL accounts and must match the platform email address
                // pattern.
                if(input_info_email.text.trim().length == 0 || !Patterns.EMAIL_ADDRESS.matcher(input_info_email.text.trim()).matches()){
                    errLines.add(getString(R.string.registration_required_email))
                }
            }
        }

        //check birthday
        if(dayOfMonth == 0 || year == 0){
            errLines.add(getString(R.string.registration_required_birthday))
        }else{//if picked birthday then check for age
            // Age is computed from the picked date by UserHelper.getAge; any age of 17 or less
            // fails.
            val calendar = Calendar.getInstance().let{
                it.set(Calendar.YEAR, year)
                it.set(Calendar.MONTH, monthOfYear)
                it.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                it
            }

            val birthday = calendar.time

            val age = UserHelper.getAge(birthday)
            if(age <= 17){
                errLines.add(getString(R.string.registration_required_age_18))
            }
        }

        //check location
        if(currentLocationLatitude == null || currentLocationLongitude == null || currentLocationAddress == null){
            errLines.add(getString(R.string.registration_required_location))
        }

        //show error dialog if there are errors
        if(errLines.size > 0){
            val msgBuilder = StringBuilder()
            //go through the lines and show the error fields with separator for each line
            for(line in errLines){
                msgBuilder.append(line).append(SEPARATOR)
            }

            val errMsg = msgBuilder.toString() //convert sb to string
            // For errors A and B the builder holds A, SEPARATOR, B, SEPARATOR; cutting
            // SEPARATOR.length characters off the end leaves A, SEPARATOR, B, which is then put
            // into the required-fields message.
            val errMsgNoSep = errMsg.substring(0, errMsg.length - SEPARATOR.length) //remove last separator
            val errMsgFormatted = String.format(getString(R.string.registration_required_fields), errMsgNoSep)

            val errDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
                .setTitle(R.string.general_dialog_title_info)
                .setMessage(errMsgFormatted)
                .setPositiveButton(android.R.string.ok, null)
            val dialog = errDialogBuilder.create()
            dialog.show()
        }

        // True only when no check added a line.
        return errLines.size == 0
    }

    fun showUpdatedProfileMessage(successful : Boolean){
        // No toast once the activity is finishing, since the result can arrive after the user has
        // left.
        if(!isFinishing){
            Toast.makeText(this,
                if(successful)
                    R.string.settings_update_profile_data_saved
                else
                    R.string.settings_update_profile_data_failed_to_save,
                Toast.LENGTH_LONG).show()
        }
    }
}
