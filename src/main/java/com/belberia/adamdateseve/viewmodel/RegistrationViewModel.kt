/*
 * Runs social and email registration, profile updates and profile photo upload against ApiService,
 * and reports progress, results and failures to the screen through LiveData. Each request runs on
 * the io thread and delivers its result on the main thread. A successful registration or update
 * hides progress, writes the returned user to the DAO, reinitialises SearchOptionsHolder and
 * publishes the user. An upload sends the file and token as multipart parts, stores the returned
 * URL on the saved user and publishes it in photo. Every subscription goes into one
 * CompositeDisposable that onCleared disposes.
 */
package com.belberia.adamdateseve.viewmodel

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.belberia.adamdateseve.dao.UserDao
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.search.utils.SearchOptionsHolder
import com.belberia.adamdateseve.service.ApiService

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import javax.inject.Inject

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class RegistrationViewModel(private val userDao: UserDao?) : BaseViewModel() {

    @Inject
    lateinit var api: ApiService

    /**
     * Set true when a registration or update request starts, and set false by
     * onRegistrationSuccess or onRegistrationError.
     */
    val loadingVisibility = MutableLiveData<Boolean>()
    val loadingProfilePhotoVisibility = MutableLiveData<Boolean>()
    /**
     * Reset to false when updateUserProfile starts, and set true only after the new user has been
     * published.
     */
    val userProfileUpdated = MutableLiveData<Boolean>()
    val userProfileUpdateFailed = MutableLiveData<Boolean>()
    /**
     * Only createUserViaEmail sets this. A failed social registration shows up only as user
     * becoming null.
     */
    val userRegistrationFailed = MutableLiveData<Boolean>()

    /**
     * Null after a failed registration or update.
     */
    val user = MutableLiveData<User>()
    /**
     * The response body text from the upload, or null after a failed upload.
     */
    val photo = MutableLiveData<String>()

    private var disposable = CompositeDisposable()

    fun createSocialUser(
        name: String,
        birthday: String,
        latitude: Float,
        longitude: Float,
        address: String,
        token: String,
        gender: String,
        interestedIn: String,
        type: String
    ) {
        showProgress(true)
        disposable.add(api.registerViaSocial(
            name,
            birthday,
            latitude,
            longitude,
            address,
            token,
            gender,
            interestedIn,
            type
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onRegistrationSuccess(it)
            }, {
                onRegistrationError()
            }))
    }

    fun createUserViaEmail(
        name: String,
        email: String,
        password: String,
        latitude: Float,
        longitude: Float,
        address: String,
        birthday: String,
        gender: String,
        interestedIn: String
    ) {
        showProgress(true)
        // Reset first, so a later true belongs to this attempt rather than an earlier one.
        userRegistrationFailed.value = false
        disposable.add(api.registerViaEmail(
            name,
            email,
            password,
            latitude,
            longitude,
            address,
            birthday,
            gender,
            interestedIn
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onRegistrationSuccess(it)
            }, {
                // Set before onRegistrationError, so observers see the flag before user becomes
                // null.
                userRegistrationFailed.value = true
                onRegistrationError()
            }))
    }

    fun uploadProfilePicture(filePath: String, token: String) {
        val profilePhoto = File(filePath)

        val photo =
            RequestBody.create(MediaType.parse("image/*"), profilePhoto)
        // The part is sent under the form field "image" with the file's own name, and the token
        // goes as a separate plain-text part.
        val profilePhotoPart =
            MultipartBody.Part.createFormData("image", profilePhoto.name, photo)
        val profileToken = RequestBody.create(MediaType.parse("text/plain"), token)

        showProfilePhotoProgress(true)
        disposable.add(api.saveProfilePhoto(profilePhotoPart, profileToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                // The whole response body is taken as the photo URL.
                it.string()
            }
            .subscribe({
                onProfilePhotoUploadSuccess(it)
            }, {
                onProfilePhotoUploadError()
                it.printStackTrace()
            }))
    }

    fun updateUserProfile(
        name: String,
        email: String,
        password: String? = "",
        birthday: String,
        latitude: Float,
        longitude: Float,
        address: String,
        gender: String,
        interestedIn: String,
        description: String,
        token: String
    ) {
        // Both flags are cleared before the request, so each attempt ends with exactly one of them
        // true.
        userProfileUpdated.value = false
        userProfileUpdateFailed.value = false
        showProgress(true)
        disposable.add(
            api.updateProfile(
                name,
                email,
                password ?: "",
                latitude,
                longitude,
                address,
                birthday,
                gender,
                interestedIn,
                description,
                token
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Passing true makes saveUserInDb update the existing row instead of inserting
                    // a new one.
                    onRegistrationSuccess(it, true)
                    // Set after onRegistrationSuccess, so user already holds the updated profile
                    // when observers see true.
                    userProfileUpdated.value = true
                }, {
                    userProfileUpdateFailed.value = true
                    onRegistrationError()
                })
        )
    }

    override fun onCleared() {
        super.onCleared()
        if (!disposable.isDisposed) {
            disposable.dispose()
        }
    }

    fun showProgress(show: Boolean) {
        loadingVisibility.value = show
    }

    fun showProfilePhotoProgress(show: Boolean) {
        loadingProfilePhotoVisibility.value = show
    }

    /**
     * The DB write is asynchronous, so user may be published before the row is stored.
     */
    fun onRegistrationSuccess(user: User, update: Boolean = false) {
        showProgress(false)
        saveUserInDb(user, update)
        this.user.value = user
    }

    fun onRegistrationError() {
        showProgress(false)
        user.value = null
    }

    /**
     * The DAO write and SearchOptionsHolder.initByUser run on the io thread. The outcome is only
     * logged, and callers get no signal of it.
     */
    fun saveUserInDb(user: User, update: Boolean = false) {
        disposable.add(Observable.create<User> { subscriber ->
            // An updated profile replaces the stored row; insert aborts on that conflict.
            if (update) userDao?.update(user) else userDao?.insert(user)
            // Runs even when userDao is null, and in that case the log still reports the user as
            // saved.
            SearchOptionsHolder.initByUser(user)
            subscriber.onNext(user)
            subscriber.onComplete()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.i("msg", "user is saved in db:${it.name}")
            }, {
                Log.i("msg", "user is not saved in db")
            })
        )
    }

    fun updateUserPhoto(photo: String) {
        // Reads the single stored user, changes only its photo and writes it back. If no user is
        // stored, the stream completes without emitting, so neither log line appears.
        disposable.add(Observable.create<User> { subscriber ->
            val user = userDao?.get()
            user?.let {
                user.photo = photo
                userDao?.update(user)
                subscriber.onNext(user)
            }
            subscriber.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.i("msg", "user photo is saved in db:${it.name}")
            }, {
                Log.i("msg", "user photo is not saved in db")
            })
        )
    }

    fun onProfilePhotoUploadSuccess(photoUrl: String) {
        showProfilePhotoProgress(false)
        // The DB update starts here but finishes later on the io thread, after photo has already
        // been published.
        updateUserPhoto(photoUrl)
        photo.value = photoUrl
    }

    fun onProfilePhotoUploadError() {
        showProfilePhotoProgress(false)
        photo.value = null
    }
}
