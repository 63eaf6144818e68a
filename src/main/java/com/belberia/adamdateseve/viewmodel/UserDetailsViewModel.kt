/*
 * Backs a screen that shows another user's details, acting with the signed-in user's token. On
 * construction it reads the stored user on an IO thread into user. loadUserDetails, reportUser and
 * answerUserSecretQuestion each do nothing while user has no value, so they need that first read
 * to have finished. Their results arrive on the main thread as LiveData values. All subscriptions
 * share one CompositeDisposable, which onCleared disposes.
 */
package com.belberia.adamdateseve.viewmodel

import androidx.lifecycle.MutableLiveData
import com.google.gson.GsonBuilder
import com.belberia.adamdateseve.dao.UserDao
import com.belberia.adamdateseve.model.UnapprovedUserResponse
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.service.ApiService
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable
import javax.inject.Inject
import retrofit2.HttpException

class UserDetailsViewModel(private val userDao: UserDao?) : BaseViewModel() {

  @Inject
  lateinit var api: ApiService

  val remoteUser = MutableLiveData<User?>()
  val user = MutableLiveData<User>()
  var reportedUserSuccess = MutableLiveData<Boolean>()
  var userSecretQuestion = MutableLiveData<String>()
  var answeredUserSecretQuestion = MutableLiveData<Boolean>()

  private val subscriptions = CompositeDisposable()

  init {
    getUser()
  }

  private fun getUser() {

    // If userDao is null or get() returns null, the callable yields null, which RxJava 2 reports
    // as an error. The empty error handler drops it, and user keeps no value.
    subscriptions.add(
        Observable.fromCallable(object : Callable<User> {
          override fun call(): User? {
            return userDao?.get()
          }

        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ storedUser -> user.value = storedUser }, {

            }))
  }

  fun loadUserDetails(remoteUserId: Int) {
    user.value?.let {
      subscriptions.add(api.userDetails(remoteUserId, it.token.toString())
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe({ fetchedUser ->
            remoteUser.value = fetchedUser
          }, { e ->
            // The error body of an HTTP failure carries the user's secret question
            if (e is HttpException) {

              // This Single has no subscribeOn, so the error body is read and parsed on the main
              // thread that delivers the error. A body with a secret_question field sets
              // userSecretQuestion. A missing body, a body Gson can't parse, or a null question
              // ends in the error branch and sets remoteUser to null.
              subscriptions.add(
                  Single.fromCallable(object : Callable<String> {
                    override fun call(): String? {
                      val response = e.response()
                      val errorMsg = response?.errorBody()?.string()
                      val unapprovedUserResponse =
                          GsonBuilder().create().fromJson(errorMsg,
                              UnapprovedUserResponse::class.java)
                      return unapprovedUserResponse.secret_question
                    }
                  }).subscribe(BiConsumer { result: String?, error: Throwable? ->
                    if (error == null && result != null) {
                      userSecretQuestion.value = result
                    } else {
                      remoteUser.value = null
                    }
                  })
              )


            } else {
              // Any failure other than an HTTP one, such as a network error, posts null, so
              // observers must treat null as a failed load.
              remoteUser.value = null
            }

          }, {}))
    }

  }

  /**
   * Observers of reportedUserSuccess get true when the request completes and false on any error.
   */
  fun reportUser(userId: Int, message: String) {
    user.value?.let {
      subscriptions.add(api.reportUser(
          userId = userId.toString(),
          message = message,
          jwtToken = it.token.toString())
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe({
            reportedUserSuccess.value = true
          }, {

            it.printStackTrace()
            reportedUserSuccess.value = false
          }))
    }
  }

  /**
   * Reports the outcome of the answer through answeredUserSecretQuestion, true on success and
   * false on any error.
   */
  fun answerUserSecretQuestion(userId: Int, answer: String) {
    user.value?.let {
      subscriptions.add(api.answerSecretQuestion(
          userId = userId.toString(),
          answer = answer,
          jwtToken = it.token.toString())
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe({
            answeredUserSecretQuestion.value = true
          }, {

            it.printStackTrace()
            answeredUserSecretQuestion.value = false
          }))
    }

  }

  /**
   * Disposing here stops pending requests from writing to LiveData after the ViewModel is cleared.
   */
  override fun onCleared() {
    super.onCleared()
    if (!subscriptions.isDisposed) {
      subscriptions.dispose()
    }
  }
}
