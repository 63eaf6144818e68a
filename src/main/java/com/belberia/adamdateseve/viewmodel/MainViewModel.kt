/*
 * Holds session state: the stored user, unread notification counts and whether the push token was
 * sent. Construction reads the user from UserDao on an io thread and, once it is published, asks
 * ApiService for unread counts with that user's token. deleteUser clears the user, notification
 * count and subscription tables and then publishes a null user. Counts can come from the server or
 * from NotificationCountDao, and both paths write the same notificationCount LiveData. Every job
 * goes into one CompositeDisposable that onCleared disposes.
 */
package com.belberia.adamdateseve.viewmodel

import androidx.lifecycle.MutableLiveData
import com.belberia.adamdateseve.dao.NotificationCountDao
import com.belberia.adamdateseve.dao.SubscriptionDao
import com.belberia.adamdateseve.dao.UserDao
import com.belberia.adamdateseve.model.NotificationCount
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.service.ApiService
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class MainViewModel(val userDao: UserDao?,
                    val notificationCountDao: NotificationCountDao?,
                        val subscriptionDao: SubscriptionDao?) : BaseViewModel() {
    @Inject lateinit var api: ApiService
    val user = MutableLiveData<User>()
    val pushTokenUpdated = MutableLiveData<Boolean>()
    val notificationCount = MutableLiveData<List<NotificationCount>>()
    private var disposable = CompositeDisposable()

    init {
        getUser();
    }

    fun getUser() {
        disposable.add(
            Observable
            .fromCallable { userDao?.get() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    onUserDataLoaded(it)
                    // This runs after onUserDataLoaded because getNotificationCountFromWeb reads
                    // user.value; a null from the DAO takes the error branch instead, so no counts
                    // are fetched.
                    getNotificationCountFromWeb()
                },
                { onUserDataLoaded(null) }
            )
        )
    }

    fun deleteUser() {

        val deleteUserObservable = Completable.create {
            userDao?.delete()
            it.onComplete()
        }

        val deleteNotificationCountsObservable = Completable.create {
            notificationCountDao?.delete()
            it.onComplete()
        }

        val deleteSubscriptionsObservable = Completable.create {
            subscriptionDao?.deleteAll()
            it.onComplete()
        }

        // andThen runs the deletes one after another, first the user, then the counts, then the
        // subscriptions, all off the main thread; the null user is published only after all three
        // complete.
        disposable.add(deleteUserObservable.andThen(deleteNotificationCountsObservable)
            .andThen(deleteSubscriptionsObservable)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onUserDataLoaded(null) }
            )
        )
    }

    fun onUserDataLoaded(user: User?) {
        this.user.value = user
    }

    fun savePushToken(pushToken: String, jwtToken: String) {
        disposable.add(api.savePushToken(
            pushToken,
            jwtToken
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Failures leave pushTokenUpdated untouched, so observers only ever see true.
                    pushTokenUpdated.value = true
                },
                { }


            )
        )

    }

    /**
     * This races with getNotificationCountFromWeb, and whichever finishes last sets
     * notificationCount; a null list from the DAO takes the error path and publishes null.
     */
    fun getNotificationCountFromDb() {
        disposable.add(
            Observable
                .fromCallable { notificationCountDao?.all() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { notificationCount.value = it },
                    {
                        it.printStackTrace()
                        notificationCount.value = null
                    }
                )
        )
    }

    fun getNotificationCountFromWeb() {
        if (user.value != null) {
            // The loaded user must carry a token, because a null token throws before any request
            // is made.
            disposable.add(
                api.unreadNotifications(user.value?.token!!)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        notificationCount.value = it
                    }, {
                        it.printStackTrace()
                        notificationCount.value = null

                    })
            )
        }
    }

    override fun onCleared() {
        super.onCleared()
        if(!disposable.isDisposed) disposable.dispose()
    }
}
