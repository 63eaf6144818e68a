/*
 * Loads the stored user from UserDao on an io thread and, once it arrives, fetches pages of likes
 * from ApiService with that user's token and publishes each page to the likes LiveData.
 * Construction alone starts this chain, so the first page arrives without any call, and each later
 * loadLikes fetches the next page. setAllLikesViewed marks likes as seen on the server and then
 * notifies other listeners through EventBus. All requests share one CompositeDisposable.
 */
package com.belberia.adamdateseve.viewmodel

import androidx.lifecycle.MutableLiveData
import com.belberia.adamdateseve.commons.events.RefreshNotificationCount
import com.belberia.adamdateseve.dao.UserDao
import com.belberia.adamdateseve.model.Like
import com.belberia.adamdateseve.model.PaginatedResponse
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.service.ApiService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus

class LikesViewModel(private val userDao: UserDao?) : BaseViewModel() {

    @Inject
    lateinit var api: ApiService
    val likes = MutableLiveData<PaginatedResponse<Like>>()
    val user = MutableLiveData<User>()
    private val subscription = CompositeDisposable()
    /**
     * Last page requested; 0 means none yet, so the first loadLikes asks for page 1 and the next
     * asks for page 2.
     */
    var page = 0

    init {
        getUser()
    }

    private fun getUser() {
        // If the DAO returns null, RxJava's fromCallable signals an error instead; the empty
        // handler swallows it, user stays unset and no likes are ever loaded.
        subscription.add(Observable
            .fromCallable { userDao?.get() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    user.value = it
                    loadLikes()
                },
                { }
            ))
    }

    fun loadLikes() {
        // Without a loaded user this call does nothing, so calls made before getUser finishes have
        // no effect.
        if (user.value != null) {
            // page advances before the request runs, and steps back when the request fails, so
            // the next call asks for the failed page again.
            subscription.add(api.likes(++page, user.value?.token.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response-> likes.value = response },
                    {
                        // A null value tells observers that this page failed.
                        it.printStackTrace()
                        page--
                        likes.value = null
                    }

                ))
        }
    }

    /**
     * The response body is ignored; only a successful call posts RefreshNotificationCount, so
     * subscribers can re-read their counts.
     */
    fun setAllLikesViewed() {
        if (user.value != null) {
            subscription.add(api.setAllLikesViewed(user.value?.token.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response-> EventBus.getDefault().post(RefreshNotificationCount()) },
                    {
                        it.printStackTrace()
                    }

                ))
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes every request still running.
        subscription.dispose()
    }

}
