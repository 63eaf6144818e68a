/*
 * Drives the settings screen: it loads the stored user and uses that user's token for two server
 * calls, one that cancels the subscription and one that deletes the profile. A successful profile
 * deletion leads into deleteUser, which clears the user, notification count and subscription
 * tables in that order on an IO thread before userProfileDeleted becomes true. A successful
 * cancellation sets userSubscriptionStopped and then clears the subscription table. Both server
 * calls do nothing while user is null, and a failure posts false to the matching LiveData. All
 * subscriptions share one CompositeDisposable that onCleared disposes.
 */
package com.belberia.adamdateseve.viewmodel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.belberia.adamdateseve.dao.NotificationCountDao
import com.belberia.adamdateseve.dao.SubscriptionDao
import com.belberia.adamdateseve.dao.UserDao
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.service.ApiService
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class SettingsViewModel(val userDao: UserDao?, val notificationCountDao: NotificationCountDao?,
                        val subscriptionDao: SubscriptionDao?)
    : BaseViewModel(){

    @Inject
    lateinit var api: ApiService

    private val subscription = CompositeDisposable()

    val user = MutableLiveData<User>()

    val userProfileDeleted = MutableLiveData<Boolean>()

    val userSubscriptionStopped = MutableLiveData<Boolean>()

    init {
        loadUser()
    }

    /**
     * get the current user
     */
    fun loadUser(){
        // A null DAO or a null row makes RxJava signal an error, and the second handler turns that
        // into a null user.
        subscription.add(
            Observable
                .fromCallable { userDao?.get() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                       onUserDataLoaded(it)
                    },
                    {
                        onUserDataLoaded(null)
                    }
                )
        )
    }

    /**
     * remove data from room db
     */
    fun deleteUser(){
        //clear the user table
        val removeUser = Completable.create{
            // Completable.create runs these bodies only when the chain is subscribed, so building
            // them deletes nothing.
            userDao?.delete()
            it.onComplete()
        }

        //clear the notificationCount table
        val removeNotifCount  = Completable.create{
            notificationCountDao?.delete()
            it.onComplete()
        }

        val removeSubData = Completable.create {
            subscriptionDao?.deleteAll()
            it.onComplete()
        }

        // andThen starts each deletion only after the previous one completes, so
        // userProfileDeleted is set only after all three have run.
        subscription.add(
            removeUser
                .andThen(removeNotifCount)
                .andThen(removeSubData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    userProfileDeleted.value = true
                }
        )

    }

    /**
     * method to be called on loading of user data
     */
    fun onUserDataLoaded(user: User?){
        // Both the success and the error path of loadUser end here, so observers see either the
        // stored user or null.
        this.user.value = user
    }

    /**
     * cancel the users current subscription
     */
    fun cancelSubscription(){
        user.value?.apply {
            // userSubscriptionStopped is set before the table is cleared, because
            // clearSubscriptionTable only starts its own asynchronous deletion.
            subscription.add(
                api.cancelSubscription(this.token).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {result: JsonObject ->
                            userSubscriptionStopped.value = true

                            //clear the subscription table
                            clearSubscriptionTable()
                        },
                        {e ->
                            userSubscriptionStopped.value = false
                            e.printStackTrace()
                        }
                    )
            )
        }
    }

    /**
     * delete user profile from api
     */
    fun deleteProfile(){
        // The local tables are cleared only after the server accepts the deletion. On failure they
        // are left as they are and userProfileDeleted becomes false.
        user.value?.apply {
            subscription.add(
                api.deleteProfile(this.token).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {result: JsonArray ->
                            deleteUser()
                        },
                        {e ->
                            userProfileDeleted.value = false
                            e.printStackTrace()
                        }
                    )
            )
        }
    }

    override fun onCleared() {
        super.onCleared()
        subscription.dispose()
    }

    /**
     * clears the subscription table in room
     */
    fun clearSubscriptionTable(){
        // Runs the same deleteAll as the last step of deleteUser, without touching the user or
        // notification count tables.
        val removeData = Completable.create {
            subscriptionDao?.deleteAll()
            it.onComplete()
        }

        subscription.add(
            removeData
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        Log.i("msg", "cleared subscriptions")
                    }
                )
        )

    }
}
