/*
 * Signs a user in by email and asks the server for a password reset, turning each outcome into
 * LiveData the screen observes. A successful login writes the user to the local UserDao and sets
 * up SearchOptionsHolder in the background, while the user is published at once. A failed login
 * shows the failure message and publishes null. Both requests raise loadingVisibility when
 * subscribed and lower it when they finish either way.
 */
package com.belberia.adamdateseve.viewmodel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.belberia.adamdateseve.dao.UserDao
import com.belberia.adamdateseve.model.GenericResponse
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.search.utils.SearchOptionsHolder
import com.belberia.adamdateseve.service.ApiService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class EmailLoginViewModel(private val userDao: UserDao?) : BaseViewModel()  {
    @Inject
    lateinit var api: ApiService

    /**
     * Holds every subscription, so onCleared disposes all that still run.
     */
    private val subscription = CompositeDisposable()

    val user = MutableLiveData<User>()
    val loadingVisibility = MutableLiveData<Boolean>()
    val loginFailedMessageVisibility = MutableLiveData<Boolean>()
    val forgotPasswordResponse = MutableLiveData<GenericResponse>()

    override fun onCleared() {
        super.onCleared()
        subscription.dispose()
    }

    fun onUserDataLoaded(user: User?) {
        this.user.value = user
    }

    fun loginViaEmail(email: String, password: String) {
        // Clears a message left by an earlier failed attempt before the retry.
        setLoginFailedMessageVisibility(false)
        // doOnSubscribe runs on the calling thread and setValue needs the main thread, so this
        // must be called from the main thread; doOnTerminate sits after observeOn and so runs
        // there as well.
        subscription.add(api.handleEmailLogin(email, password)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress(true) }
            .doOnTerminate { showProgress(false) }
            .subscribe(
                { result ->
                    saveUserInDb(result)
                    // Observers get the user without waiting for the save.
                    onUserDataLoaded(result)
                },
                {
                    setLoginFailedMessageVisibility(true)
                    onUserDataLoaded(null)
                }
            ))
    }

    fun forgotPassword(email: String) {
        subscription.add(api.forgotPassword(email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress(true) }
            .doOnTerminate { showProgress(false) }
            .subscribe(
                { result ->
                    forgotPasswordResponse.value = result
                },
                {
                    // Null tells observers that the request failed, as distinct from any server
                    // response.
                    forgotPasswordResponse.value = null
                }
            ))
    }

    /**
     * The insert and the SearchOptionsHolder setup run on an io thread. A null DAO skips the
     * insert. An exception from either call goes to the error handler, so a failed insert also
     * skips SearchOptionsHolder.initByUser.
     */
    fun saveUserInDb(user: User) {
        subscription.add(Observable.create<User> { sub ->
            userDao?.insert(user)
            SearchOptionsHolder.initByUser(user)
            sub.onNext(user)
            sub.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    Log.i("msg", "user is saved in db:" + it.name)
                },
                {
                    Log.i("msg", "user is not saved in db")
                }
            ))
    }

    internal fun showProgress(flag: Boolean) {
        loadingVisibility.value = flag
    }

    internal fun setLoginFailedMessageVisibility(flag: Boolean) {
        loginFailedMessageVisibility.value = flag
    }
}
