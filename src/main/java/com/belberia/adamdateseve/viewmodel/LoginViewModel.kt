/*
 * Keeps the logged-in user in LiveData, either read from UserDao on request or obtained from a
 * social login through ApiService, and exposes a loading flag for the login request. A successful
 * login publishes the user and persists it, and SearchOptionsHolder is seeded from the same user.
 * Nothing runs at construction; the screen must call getUser or loginViaSocial. All requests share
 * one CompositeDisposable that onCleared disposes.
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
import javax.inject.Inject

class LoginViewModel(private val userDao: UserDao?) : BaseViewModel() {

    @Inject
    lateinit var api: ApiService
    private val subscription = CompositeDisposable()
    val user: MutableLiveData<User> = MutableLiveData()
    val loadingVisibility = MutableLiveData<Boolean>()

    override fun onCleared() {
        super.onCleared()
        subscription.dispose()
    }

    /**
     * A null from the DAO makes fromCallable fail, so the error branch publishes null, meaning no
     * stored user.
     */
    fun getUser() {
        subscription.add(Observable
            .fromCallable { userDao?.get() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onUserDataLoaded(it) },
                { onUserDataLoaded(null) }
            ))
    }

    fun onUserDataLoaded(user: User?) {
        this.user.value = user
    }

    /**
     * doOnSubscribe runs on the calling thread and sets LiveData, so call this from the main
     * thread; the progress flag is cleared on both success and failure.
     */
    fun loginViaSocial(token: String, type: String) {
        subscription.add(api.handleSocialLogin(token, type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress(true) }
            .doOnTerminate { showProgress(false) }
            .subscribe(
                {
                    // The user is published at once, without waiting for the save, which runs on
                    // its own io job.
                    saveUserInDb(it)
                    onUserDataLoaded(it)
                },
                { onUserDataLoaded(null) }
            ))
    }

    fun saveUserInDb(user: User) {
        subscription.add(Observable.create<User?> {
            // The insert happens before initByUser; an exception from either goes to the error log
            // branch, and then the user is not emitted.
            userDao?.insert(user)
            SearchOptionsHolder.initByUser(user)
            it.onNext(user)
            it.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    Log.i("msg", "user is saved in db:${it?.name}")
                },
                {
                    Log.i("msg", "user is not saved in db")
                }
            ))
    }

    fun showProgress(show: Boolean) {
        loadingVisibility.value = show
    }

}
