package com.belberia.adamdateseve.registration.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.viewmodel.RegistrationViewModel
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Locale

/**
 * Shared form logic of RegistrationActivity and UpdateProfileActivity: the profile photo (crop
 * screen), the birthday (date picker) and the location (typed address or the device's last known
 * position, both turned into coordinates and an address with Geocoder). The subclasses own the
 * layout and react through the abstract members.
 */
abstract class BaseRegistrationActivity : AppCompatActivity(), DatePickerDialog.OnDateSetListener {

    /**
     * Set by the subclass in initViewModels.
     */
    lateinit var viewModel: RegistrationViewModel

    /**
     * The cropped profile photo, null until a crop succeeds. It is not kept over recreation, like
     * the image view that shows it.
     */
    var photoUri: Uri? = null

    /**
     * Birthday as Calendar fields: monthOfYear is zero-based. A zero day or year means no
     * birthday has been picked yet.
     */
    var year: Int = 0
    var monthOfYear: Int = 0
    var dayOfMonth: Int = 0

    /**
     * All three are set together, either from a typed address or from the device location. Null
     * means no location yet.
     */
    var currentLocationLatitude: Double? = null
    var currentLocationLongitude: Double? = null
    var currentLocationAddress: String? = null

    /**
     * True once the automatic location request of isGpsLocationRequired has run, so it is not
     * repeated on every onStart.
     */
    private var gpsLocationRequested: Boolean = false

    /**
     * True while the user has asked for the current location from the place dialog; only then is
     * a missing location reported with a toast.
     */
    private var userRequestedCurrentLocation: Boolean = false

    override fun onStart() {
        super.onStart()
        // Screens that need a location ask for the device position once, unless the subclass has
        // already set one.
        if (isGpsLocationRequired() && !gpsLocationRequested && !hasLocation()) {
            gpsLocationRequested = true
            checkAccessFineLocationPermission()
        }
    }

    //to show back button on the action bar
    fun initActionBar(toolbar: Toolbar?) {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    /**
     * The up arrow of initActionBar behaves like the back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Opens the crop screen. The result comes back to the subclass's onActivityResult under
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE. Each crop writes a new file in the cache
     * directory, named by the current time.
     */
    fun takePhoto() {
        val file = File(cacheDir, "${System.currentTimeMillis()}.jpg")
        CropImage.activity()
            .setGuidelines(CropImageView.Guidelines.ON)
            .setRequestedSize(GENERIC_PHOTO_MAX_WIDTH, GENERIC_PHOTO_MAX_HEIGHT)
            .setOutputUri(Uri.fromFile(file))
            .start(this)
    }

    /**
     * Opens the date picker on the picked birthday, or 18 years before today when none is picked
     * yet. The choice arrives in onDateSet.
     */
    fun displayBirthdayPicker() {
        val pickerDate = Calendar.getInstance()
        // Zero means "not set". The month follows the year check because month 0 is January.
        if (year > 0 && dayOfMonth > 0) {
            pickerDate.set(year, monthOfYear, dayOfMonth)
        } else {
            pickerDate.add(Calendar.YEAR, -MIN_AGE)
        }

        val datePickerDialog = DatePickerDialog.newInstance(
            this,
            pickerDate.get(Calendar.YEAR),
            pickerDate.get(Calendar.MONTH),
            pickerDate.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.show(supportFragmentManager, DATE_PICKER_TAG)
    }

    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        this.year = year
        this.monthOfYear = monthOfYear
        this.dayOfMonth = dayOfMonth
        displayDate()
    }

    /**
     * Asks for an address. OK geocodes the typed text and keeps the first match; the neutral
     * button uses the device's last known position instead.
     */
    fun displayPlacePickerScreen() {
        if (isFinishing) {
            return
        }

        val inputAddress = EditText(this)
        inputAddress.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
        inputAddress.setHint(R.string.registration_location_hint)
        inputAddress.setSingleLine(true)
        currentLocationAddress?.let {
            inputAddress.setText(it)
            inputAddress.setSelection(it.length)
        }

        val padding = (resources.displayMetrics.density * DIALOG_INPUT_PADDING_DP).toInt()
        val container = FrameLayout(this)
        container.setPadding(padding, padding / 2, padding, 0)
        container.addView(inputAddress)

        AlertDialog.Builder(this)
            .setTitle(R.string.registration_location_dialog_title)
            .setView(container)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                saveTypedAddress(inputAddress.text.toString().trim())
            }
            .setNeutralButton(R.string.registration_location_use_current) { _, _ ->
                userRequestedCurrentLocation = true
                checkAccessFineLocationPermission()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    internal fun saveTypedAddress(typedAddress: String) {
        if (TextUtils.isEmpty(typedAddress)) {
            Toast.makeText(this, R.string.search_location_empty, Toast.LENGTH_LONG).show()
            return
        }

        val geocoder = Geocoder(this, Locale.getDefault())
        try {
            // Only the first match is used. Without a match the location stays as it was.
            val locations = geocoder.getFromLocationName(typedAddress, 1)
            if (locations != null && locations.size > 0) {
                val address = locations[0]
                setCurrentLocation(address.latitude, address.longitude, getAddressText(address) ?: typedAddress)
            } else {
                Toast.makeText(this, R.string.search_add_valid_address, Toast.LENGTH_LONG).show()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(this, R.string.search_add_valid_address, Toast.LENGTH_LONG).show()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            Toast.makeText(this, R.string.search_add_valid_address, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Entry of the location flow: a granted permission reads the location at once, a refused one
     * first shows the subclass's rationale (whose action calls requestAccessFineLocationPermission),
     * otherwise the permission is requested.
     */
    internal fun checkAccessFineLocationPermission() {
        if (hasAccessFineLocationPermission()) {
            loadLastKnownLocation()
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            showPermissionRationale()
        } else {
            requestAccessFineLocationPermission()
        }
    }

    /**
     * Asks the system for ACCESS_FINE_LOCATION. The answer arrives in onRequestPermissionsResult.
     */
    fun requestAccessFineLocationPermission() {
        if (hasAccessFineLocationPermission()) {
            loadLastKnownLocation()
            return
        }

        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            REQUEST_PERMISSIONS_REQUEST_CODE
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_PERMISSIONS_REQUEST_CODE) {
            return
        }

        // An empty result means the request was interrupted; nothing is shown then.
        if (grantResults.isEmpty()) {
            Log.i("msg", "location permission request cancelled")
            return
        }

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadLastKnownLocation()
        } else {
            userRequestedCurrentLocation = false
            showPermissionDeniedMessage()
        }
    }

    internal fun hasAccessFineLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Takes the newest last known position over the enabled providers and turns it into an
     * address. Without any position the location stays unset.
     */
    internal fun loadLastKnownLocation() {
        val location = getLastKnownLocation()
        val requestedByUser = userRequestedCurrentLocation
        userRequestedCurrentLocation = false

        if (location == null) {
            if (requestedByUser) {
                Toast.makeText(this, R.string.registration_location_not_available, Toast.LENGTH_LONG).show()
            }
            return
        }

        var addressText: String? = null
        val geocoder = Geocoder(this, Locale.getDefault())
        try {
            val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
            if (addresses != null && addresses.size > 0) {
                addressText = getAddressText(addresses[0])
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        // Without a geocoded address the coordinates themselves stand for it.
        val address = addressText
            ?: String.format(Locale.US, "%.5f, %.5f", location.latitude, location.longitude)

        setCurrentLocation(location.latitude, location.longitude, address)
    }

    internal fun getLastKnownLocation(): Location? {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        var bestLocation: Location? = null
        try {
            for (provider in locationManager.getProviders(true)) {
                val location = locationManager.getLastKnownLocation(provider) ?: continue
                if (bestLocation == null || location.time > bestLocation.time) {
                    bestLocation = location
                }
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
        return bestLocation
    }

    /**
     * The address lines of a geocoded address joined with ", ", or its locality, or null.
     */
    internal fun getAddressText(address: Address): String? {
        val lines = mutableListOf<String>()
        for (i in 0..address.maxAddressLineIndex) {
            address.getAddressLine(i)?.let { if (it.isNotBlank()) lines.add(it) }
        }
        if (lines.isNotEmpty()) {
            return lines.joinToString(", ")
        }
        return address.locality
    }

    internal fun setCurrentLocation(latitude: Double, longitude: Double, address: String) {
        currentLocationLatitude = latitude
        currentLocationLongitude = longitude
        currentLocationAddress = address
        updateLocationUI()
    }

    internal fun hasLocation(): Boolean {
        return currentLocationLatitude != null && currentLocationLongitude != null && currentLocationAddress != null
    }

    /**
     * Opens this app's page in the system settings, where a permanently denied permission can be
     * granted.
     */
    fun startApplicationSettingsActivity() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", packageName, null)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    abstract fun initClickListeners()

    abstract fun initInputLayouts()

    abstract fun initViewModels()

    abstract fun initSpinners()

    /**
     * Shows year, monthOfYear and dayOfMonth in the form.
     */
    abstract fun displayDate()

    abstract fun showSnackbar(mainTextStringId: Int, actionStringId: Int, listener: View.OnClickListener)

    /**
     * Explains why the location is needed; its action calls requestAccessFineLocationPermission.
     */
    abstract fun showPermissionRationale()

    /**
     * Shown after the permission was refused; its action calls startApplicationSettingsActivity.
     */
    abstract fun showPermissionDeniedMessage()

    /**
     * Shows currentLocationAddress in the form.
     */
    abstract fun updateLocationUI()

    /**
     * True when the screen asks for the device location by itself when it starts.
     */
    abstract fun isGpsLocationRequired(): Boolean

    companion object {
        /**
         * Joins the lines of the missing-fields dialog.
         */
        const val SEPARATOR = "\n"

        /**
         * Size the crop screen scales photos to.
         */
        const val GENERIC_PHOTO_MAX_WIDTH = 1080
        const val GENERIC_PHOTO_MAX_HEIGHT = 1080

        private const val MIN_AGE = 18
        private const val REQUEST_PERMISSIONS_REQUEST_CODE = 34
        private const val DIALOG_INPUT_PADDING_DP = 20
        private const val DATE_PICKER_TAG = "Datepickerdialog"
    }
}
