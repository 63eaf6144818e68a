/*
 * Keeps the user's subscription status in one LiveData, filled either from the server or from the
 * Room table. Server results, from the status query or from validating a purchase, first pass
 * through saveSubscriptionStatus. That method clears the table, writes the new status and only
 * then publishes it, so observers see a status only after it is stored. Any failure on these paths
 * publishes null instead. All subscriptions share one CompositeDisposable that is disposed in
 * onCleared.
 */
package com.belberia.adamdateseve.viewmodel

import androidx.lifecycle.MutableLiveData
import com.belberia.adamdateseve.dao.SubscriptionDao
import com.belberia.adamdateseve.model.SubscriptionStatus
import com.belberia.adamdateseve.service.ApiService
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class SubscriptionViewModel(private val subscriptionDao: SubscriptionDao?)
    : BaseViewModel(){

    @Inject
    lateinit var api: ApiService

    val subscriptionStatus = MutableLiveData<SubscriptionStatus>()

    private val disposable = CompositeDisposable()

    /**
     * get current user subscription
     */
    fun getSubscriptionStatus(token: String?){
        // A null token skips the request entirely and leaves subscriptionStatus unchanged.
        token?.apply {
            disposable.add(
                api.subscriptionStatus(this).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {status: SubscriptionStatus ->
                            saveSubscriptionStatus(status)
                        },
                        {
                            subscriptionStatus.value = null
                        }
                    )
            )
        }
    }

    /**
     * get saved subscription from room
     */
    fun loadSubscriptionStatus(){
        // A null result from the DAO, or a null DAO, makes RxJava signal an error, so
        // subscriptionStatus ends as null in that case too.
        disposable.add(
            Observable.fromCallable { subscriptionDao?.getSubscription() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {status ->
                        subscriptionStatus.value = status
                    },
                    {
                        subscriptionStatus.value = null
                    }
                )
        )
    }

    /**
     * save user subscription model in room db
     */
    fun saveSubscriptionStatus(subscription: SubscriptionStatus){
        // deleteAll runs before save because andThen subscribes to saveData only after removeData
        // completes, so the write always happens on a cleared table.
        val removeData = Completable.create {
            subscriptionDao?.deleteAll()
            it.onComplete()
        }

        val saveData = Completable.create {
            subscriptionDao?.save(subscription)
            it.onComplete()
        }

        disposable.add(
            removeData
                .andThen(saveData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // The status is published only after both steps succeed. A failure in
                        // either step posts null, even though the server returned a status.
                        subscriptionStatus.value = subscription
                    },
                    {
                        subscriptionStatus.value = null
                    }
                )
        )
    }

    /**
     * validate a user subscription
     */
    fun validateSubscription(subscriptionId: String, purchaseToken: String, jwtToken: String){
        // The purchase identifiers and the JWT go to the server, and a returned status takes the
        // same save-then-publish path as in getSubscriptionStatus.
        disposable.add(
            api.validateSubscription(subscriptionId, purchaseToken, jwtToken).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {status: SubscriptionStatus ->
                        saveSubscriptionStatus(status)
                    },
                    {
                        subscriptionStatus.value = null
                    }
                )
        )
    }

    override fun onCleared() {
        super.onCleared()
        if(!disposable.isDisposed)
            disposable.dispose()
    }
}
