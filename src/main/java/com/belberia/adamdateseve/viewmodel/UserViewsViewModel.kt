/*
 * Holds the stored user and pages of profile views for one screen. On creation it reads the user
 * from the DAO on an IO thread and publishes it to user on the main thread. That success then
 * starts the first loadUserViews call. Results reach observers only through the user and views
 * LiveData, and every request joins one CompositeDisposable.
 */
package com.belberia.adamdateseve.viewmodel

import androidx.lifecycle.MutableLiveData

import com.belberia.adamdateseve.commons.events.RefreshNotificationCount
import com.belberia.adamdateseve.dao.UserDao
import com.belberia.adamdateseve.model.PaginatedResponse
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.model.UserView
import com.belberia.adamdateseve.service.ApiService

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import org.greenrobot.eventbus.EventBus

class UserViewsViewModel(private val userDao: UserDao?) : BaseViewModel() {

    /**
     * Field-injected, so it must be set before the stored user finishes loading, because that
     * success handler calls loadUserViews and reading an unset lateinit throws.
     */
    @Inject
    lateinit var api: ApiService
    private val subscription = CompositeDisposable()
    val views: MutableLiveData<PaginatedResponse<UserView>> = MutableLiveData()
    val user: MutableLiveData<User> = MutableLiveData()
    /**
     * Last page number asked for; it is pre-incremented per request, so the first call asks for
     * page 1 and the next for page 2.
     */
    var page = 0

    init {
        getUser()
    }

    /**
     * If the DAO is null or returns no user, fromCallable signals an error that the empty handler
     * drops, so user stays unset and no views load.
     */
    private fun getUser() {
        subscription.add(Observable.fromCallable { userDao?.get() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { u ->
                    user.value = u
                    loadUserViews()
                },
                {}
            ))
    }

    /**
     * Does nothing while user is unset; views receives each page on its own, not a merged list,
     * and null marks a failed request.
     */
    fun loadUserViews() {
        user.value?.let {
            subscription.add(api.views(++page, it.token.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response -> views.value = response },
                    { e ->
                        e.printStackTrace()
                        // The failed page is asked for again on the next call.
                        page--
                        views.value = null
                    }))
        }
    }

    fun setAllViewsViewed() {
        user.value?.let {
            subscription.add(api.setAllViewsViewed(it.token.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        EventBus.getDefault().post(
                            RefreshNotificationCount()
                        )
                    },
                    { e -> e.printStackTrace() }
                ))
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes every request still running.
        subscription.dispose()
    }


}
