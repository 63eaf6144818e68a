/*
 * Keeps the signed-in user's photo list in step between the server and the locally stored user.
 * Uploads and deletions call the API first. Only after that do they change the stored user's
 * photos through UserHelper on an IO thread, write it back with userDao.update, and then signal
 * success through LiveData. uploadUserPhoto builds a multipart request from a file path and shows
 * loadingPhotoVisibility while it runs. On success it passes the returned photo to
 * insertNewGenericUserPhoto. These operations take the token from the caller, and all chains share
 * one CompositeDisposable that onCleared disposes.
 */
package com.belberia.adamdateseve.viewmodel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.belberia.adamdateseve.commons.UserHelper
import com.belberia.adamdateseve.dao.UserDao
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.model.UserPhoto
import com.belberia.adamdateseve.service.ApiService
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Callable
import javax.inject.Inject
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class UserPhotosViewModel(private val userDao: UserDao?) : BaseViewModel() {

  @Inject
  lateinit var api: ApiService

  val user = MutableLiveData<User?>()
  private val disposable = CompositeDisposable()

  val loadingPhotoVisibility = MutableLiveData<Boolean>()

  var userUpdatedPhotos = MutableLiveData<List<UserPhoto>?>()
  val uploadedGenericPhotoSuccess = MutableLiveData<Boolean>()
  val deleteUserPhotoSuccess = MutableLiveData<Boolean>()

  init {
    getUser()
  }

  /**
   * A null dao or missing stored user becomes an RxJava 2 error that the empty handler swallows,
   * so user is left without a value.
   */
  fun getUser() {

    disposable.add(
        Observable.fromCallable(object : Callable<User> {
          override fun call(): User? {
            return userDao?.get()
          }

        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ storedUser -> user.value = storedUser }, {

            }))
  }

  /**
   * Reads the stored user again rather than using user, so it reflects database writes made after
   * construction. Any error, including a null user or a null photo list, sets userUpdatedPhotos to
   * null.
   */
  fun getUserPhotos() {

    disposable.add(
        Observable.fromCallable(object : Callable<User> {
          override fun call(): User? {
            return userDao?.get()
          }

        })
            .map {
              it.photos
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
              userUpdatedPhotos.value = it
            }, {
              userUpdatedPhotos.value = null
            })
    )

  }

  override fun onCleared() {
    super.onCleared()
    if (!disposable.isDisposed) {
      disposable.dispose()
    }
  }

  fun deleteUserPhoto(photoId: Int, jwtToken: String) {

    // Resetting to false first means a later true signals this deletion, not an earlier one. The
    // flag only becomes true after the stored user is updated, not when the API call succeeds.
    deleteUserPhotoSuccess.value=false

    disposable.add(api.removePhoto(id = photoId, jwtToken = jwtToken)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          updateUserPhotoObject(photoId)
        }, { e ->
          deleteUserPhotoSuccess.value=false
        }))
  }

  internal fun updateUserPhotoObject(photoId: Int) {
    disposable.add(
        Observable.create(object : ObservableOnSubscribe<User> {
          override fun subscribe(subscriber: ObservableEmitter<User>) {

            val user: User? = userDao?.get()

            user?.let {

              // The updated list replaces the stored user's photos and is persisted before onNext,
              // so success is reported only after the database write.
              it.photos = UserHelper.removePhotoFromUserPhotoList(it, photoId)
              userDao?.update(it)
              subscriber.onNext(it)
            }
            subscriber.onComplete()
          }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                this.deleteUserPhotoSuccess.value=true
            }, {
              Log.i("msg", "user photo is not saved in db")
            })
    )

  }

  fun uploadUserPhoto(filePath: String, token: String) {

    val file = File(filePath)
    // The file goes in a multipart form field named "image" under its own file name, and the token
    // is sent as a separate text/plain part.
    val requestFile: RequestBody = RequestBody.create(MediaType.parse("image/*"), file)
    val body: MultipartBody.Part = MultipartBody.Part.createFormData("image", file.name, requestFile)
    val tokenData: RequestBody = RequestBody.create(MediaType.parse("text/plain"), token)

    showPhotoProgress(true)

    disposable.add(api.savePhoto(
        image = body,
        token = tokenData)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ successPhoto ->
          onGenericUserPhotoUploadSuccess(successPhoto)

        }, { error ->
          showPhotoProgress(false)
          error.printStackTrace()
        }))

  }

  internal fun onUserPhotoUploadSuccess(photoUrl: String) {
    ///update photos
    showPhotoProgress(false)
    getUserPhotos()

  }

  /**
   * Hides the progress indicator before the database insert, so loadingPhotoVisibility covers only
   * the network upload.
   */
  internal fun onGenericUserPhotoUploadSuccess(userPhoto: UserPhoto) {
    ///update photos
    showPhotoProgress(false)
    insertNewGenericUserPhoto(userPhoto)

  }

  fun insertNewGenericUserPhoto(userPhoto: UserPhoto) {

    // Same pattern as deletion: reset to false, then set true only after the new photo is written
    // into the stored user.
    uploadedGenericPhotoSuccess.value = false

    disposable.add(
        Observable.create(object : ObservableOnSubscribe<User> {
          override fun subscribe(subscriber: ObservableEmitter<User>) {

            val user: User? = userDao?.get()

            user?.let {

              it.photos = UserHelper.insertUserPhoto(it, userPhoto)
              userDao?.update(it)
              subscriber.onNext(it)
            }
            // With no stored user it completes without onNext, so uploadedGenericPhotoSuccess
            // stays false, even though the server already holds the photo.
            subscriber.onComplete()
          }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
              uploadedGenericPhotoSuccess.value = true
            }, {
              Log.i("msg", "user generic photo is not saved in db")
              // A failed database write reports false, but the photo remains uploaded on the
              // server.
              uploadedGenericPhotoSuccess.value = false
            })
    )
  }

  internal fun showPhotoProgress(status: Boolean) {
    loadingPhotoVisibility.value = status
  }
}
