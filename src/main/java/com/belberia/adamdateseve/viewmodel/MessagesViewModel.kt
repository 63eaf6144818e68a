/*
 * Loads the stored user from the DAO on the io thread, publishes it in user, then requests chat
 * channels with that user's token. loadMessages only does anything once user has a value, so the
 * first page is requested from fetchUser's success branch and later pages by further loadMessages
 * calls. Each response replaces messages, and a failure sets it to null. All subscriptions share
 * one CompositeDisposable that onCleared disposes.
 */
package com.belberia.adamdateseve.viewmodel

import androidx.lifecycle.MutableLiveData

import com.belberia.adamdateseve.dao.UserDao
import com.belberia.adamdateseve.model.ChatChannel
import com.belberia.adamdateseve.model.PaginatedResponse
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.service.ApiService

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

class MessagesViewModel(private val userDao: UserDao?) : BaseViewModel() {

    @Inject
    lateinit var api: ApiService

    /**
     * Last page requested. It starts at 0 and is pre-incremented in loadMessages, so the first
     * request asks for page 1 and the second for page 2.
     */
    var page = 0

    /**
     * Holds only the latest page, not all pages fetched so far. It is null after a failed request.
     */
    val messages = MutableLiveData<PaginatedResponse<ChatChannel>>()
    val user = MutableLiveData<User>()

    private var subscription = CompositeDisposable()

    init {
        fetchUser()
    }

    private fun fetchUser() {
        // In RxJava 2 a null result from the callable, such as when userDao is null, becomes an
        // error, so the empty error branch runs and no messages are loaded.
        subscription.add(Observable.fromCallable {
            userDao?.get()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ user ->
                this.user.value = user
                // Must come after user is set, because loadMessages reads user.value.
                loadMessages()
            }, { error ->
            }))
    }

    fun loadMessages() {
        // With no loaded user this does nothing and page is left unchanged.
        user.value?.let {
            subscription.add(api.messages(++page, it.token.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    messages.value = it
                }, {
                    it.printStackTrace()
                    messages.value = null
                }))
        }
    }

    override fun onCleared() {
        super.onCleared()
        if (!subscription.isDisposed) {
            subscription.dispose()
        }
    }
}
