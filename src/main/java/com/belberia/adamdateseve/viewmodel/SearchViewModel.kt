/*
 * Holds the state of a paginated match search. At construction it reads the stored user from the
 * DAO on an IO thread, and loadMatches later uses that user's token to call the matches API. The
 * last search parameters and the current page are kept in fields, so repeated calls with the same
 * parameters move forward through the pages, while any change starts again from page 1. Results go
 * to matchedUsers, and a failed request sets it to null. All subscriptions share one
 * CompositeDisposable, which is disposed when the view model is cleared.
 */
package com.belberia.adamdateseve.viewmodel

import androidx.lifecycle.MutableLiveData
import com.belberia.adamdateseve.dao.UserDao
import com.belberia.adamdateseve.model.MatchedUser
import com.belberia.adamdateseve.model.PaginatedResponse
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.service.ApiService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class SearchViewModel(private val userDao: UserDao?)
    : BaseViewModel(){

    @Inject
    lateinit var api: ApiService

    val matchedUsers = MutableLiveData<PaginatedResponse<MatchedUser>>()

    val user = MutableLiveData<User>()

    /**
     * Next page to request. It starts at 1, resetPage sets it back to 1, and it goes up only after
     * a response that carries a next_page_url.
     */
    var page: Int = 1
    private val disposable = CompositeDisposable()

    //default parameters used to send to api
    var _radius: Int = 0
    var _latitude: Double = 0.0
    var _longitude: Double = 0.0
    var _interestedIn: String = ""
    var _passionFor: String = ""

    init {
        loadUser()
    }

    /**
     * load the user object.
     */
    private fun loadUser(){
        // If the DAO is null or returns null, RxJava rejects the null item and the empty error
        // handler runs. The user then stays unset, and loadMatches does nothing.
        disposable.add(
            Observable.fromCallable { userDao?.get() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        user.value = it
                    },
                    {
                    }
                )
        )
    }

    /**
     * check whether the parameters passed in the function
     * are different from those saved in this class
     */
    fun areParametersChanged(radius: Int, latitude: Double, longitude: Double, interestedIn: String, passionFor: String): Boolean{
        // Doubles are compared exactly, so even a tiny shift in latitude or longitude counts as a
        // new search and resets the page.
        if(radius != _radius){
            return true
        }
        if(latitude != _latitude){
            return true
        }
        if(longitude != _longitude){
            return true
        }
        if(interestedIn != _interestedIn){
            return true
        }
        if(passionFor != _passionFor){
            return true
        }
        return false
    }

    /**
     * save parameters to this class
     */
    fun saveParameters(radius: Int, latitude: Double, longitude: Double, interestedIn: String, passionFor: String){
        this._radius = radius
        this._latitude = latitude
        this._longitude = longitude
        this._interestedIn = interestedIn
        this._passionFor = passionFor
    }

    /**
     * reset current page
     */
    private fun resetPage(){
        page = 1
    }

    /**
     * load paginated matches
     */
    fun loadMatches(radius: Int, latitude: Double, longitude: Double, interestedIn: String, passionFor: String){
        // Example: after two pages fetched with radius 10, page is 3. A call with radius 20 sets
        // it back to 1, while another call with radius 10 requests page 3.
        if(areParametersChanged(radius, latitude, longitude, interestedIn, passionFor)){
            resetPage()
        }
        saveParameters(radius, latitude, longitude, interestedIn, passionFor)

        // Nothing is requested until loadUser has delivered a user, because the token for the
        // request comes from it.
        user.value?.apply {
            disposable.add(
                api.matches(page, this.token.toString(),radius, latitude, longitude, interestedIn, passionFor)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {response: PaginatedResponse<MatchedUser> ->
                            matchedUsers.value = response

                            /**
                             * if there is a next page, increment the page
                             */
                            response.next_page_url?.apply {
                                // When next_page_url is null, page is left as it is, so a later
                                // call with the same parameters fetches that last page again.
                                page++
                            }
                        },
                        { e ->
                            e.printStackTrace()
                            matchedUsers.value = null
                        }
                    )
            )
        }
    }

    override fun onCleared() {
        super.onCleared()
        if(!disposable.isDisposed)
            disposable.dispose()
    }
}
