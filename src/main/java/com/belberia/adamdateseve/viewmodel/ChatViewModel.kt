/*
 * Keeps one chat conversation for the signed-in user, who is read once from the local UserDao at
 * construction and whose token goes with every ApiService call. Paged loads, sent messages and
 * other fetches all merge into allMessages and raise lastBiggestId, which later send and
 * top-message calls pass back to the server. Each call then publishes only its own batch to its
 * own LiveData. Every request method returns early while user is still null, so calls made before
 * loadUser completes do nothing.
 */
package com.belberia.adamdateseve.viewmodel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.gson.GsonBuilder
import com.belberia.adamdateseve.dao.UserDao
import com.belberia.adamdateseve.model.Message
import com.belberia.adamdateseve.model.UnapprovedUserResponse
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.service.ApiService
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import java.util.TreeSet
import javax.inject.Inject

class ChatViewModel(private val userDao: UserDao?) : BaseViewModel() {

    @Inject
    lateinit var api: ApiService

    /**
     * Latest page from loadMessagesFromUser in server order; null means the page came back empty
     * or the request failed.
     */
    val messages = MutableLiveData<LinkedHashSet<Message>>()

    /**
     * Highest message id seen so far; it only grows, and starts at 0, so a send or top fetch
     * before any load passes 0.
     */
    var lastBiggestId: Int = 0

    /**
     * Every message loaded, sent or fetched, deduplicated by Message's natural ordering; its size
     * decides the next page number.
     */
    val allMessages: TreeSet<Message> = TreeSet<Message>()

    val messagesNewlyCreated = MutableLiveData<List<Message>>()

    val messagesFromTop = MutableLiveData<List<Message>>()

    val user = MutableLiveData<User>()

    var userSecretQuestion = MutableLiveData<String>()

    /**
     * Page size reported by the server, replaced after each page load; the starting 1 only matters
     * until the first response.
     */
    var per_page = 1

    val setAllMessagesViewedSuccessFlag = MutableLiveData<Boolean>()

    private var subscription = CompositeDisposable()

    init {
        // Runs on construction, so user is filled in asynchronously; a DAO error is dropped and
        // leaves user unset.
        loadUser()
    }

    private fun loadUser() {
        subscription.add(
            Observable.fromCallable { userDao?.get() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result ->
                        user.value = result
                    },
                    {}
                )
        )
    }

    fun loadMessagesFromUser(userId: Int) {
        Log.i("msg", "load more")
        val user = user.value
        if (user != null) {
            // Derives the pages already consumed from the stored count: 40 messages with per_page
            // 20 gives 2, and the ++ below requests page 3; an empty set requests page 1. Messages
            // added by sendMessage or getTopMessagesFromUser also count here.
            var page = if (allMessages.size > 0) allMessages.size / per_page else 0
            Log.i("msg", "load more started from page $page")

            subscription.add(
                api.messagesFromUser(userId, ++page, user.token.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { result ->
                            per_page = result.per_page

                            if (result.data.size > 0) {
                                //get last message Id
                                getLastMessageId(result.data)
                                // Messages equal under the ordering to stored ones are not added
                                // again, so a repeated page does not advance the next page number.
                                allMessages.addAll(result.data.toHashSet())
                                messages.postValue(LinkedHashSet(result.data))
                            } else {
                                messages.postValue(null)
                            }
                        },
                        {
                            it.printStackTrace()
                            messages.value = null
                        }
                    )
            )
        }
    }

    /**
     * Keeps the largest id of the batch if it beats the current value: ids 5, 9, 7 with
     * lastBiggestId 6 leave it at 9; an empty list changes nothing.
     */
    internal fun getLastMessageId(data: List<Message>) {
        for (item in data) {
            if (item.getMessageId().toInt() > lastBiggestId) {
                lastBiggestId = item.getMessageId().toInt()
            }
        }
    }

    fun sendMessage(receiverId: Int, message: String) {
        val user = user.value
        if (user != null) {
            // Sends lastBiggestId with the text; the returned list is merged and published as
            // messagesNewlyCreated, and an empty list publishes nothing.
            subscription.add(
                api.createMessage(receiverId, message, lastBiggestId, user.token.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { result ->
                            if (result.size > 0) {
                                allMessages.addAll(result.toHashSet())
                                getLastMessageId(result)
                                messagesNewlyCreated.value = result
                            }
                        },
                        { error ->
                            if (error is HttpException) {
                                // read the secret question from the error body
                                subscription.add(
                                    Single.fromCallable {
                                        // Runs with no scheduler, so the error body is read on the
                                        // thread delivering the error, the main thread here.
                                        // Errors that are not HTTP errors are ignored.
                                        val body = error.response()?.errorBody()
                                        val stringBody = body?.string()

                                        GsonBuilder().create().fromJson<UnapprovedUserResponse>(
                                            stringBody,
                                            UnapprovedUserResponse::class.java
                                        ).secret_question
                                    }.subscribe { result, err ->
                                        if (err == null && result != null) {
                                            // Only a parsed, non-null question is published; any
                                            // failure reading or parsing the body leaves the
                                            // previous value.
                                            userSecretQuestion.value = result
                                        }
                                    }
                                )
                            }
                        },
                        {
                        }
                    )
            )
        }
    }

    /**
     * Passes lastBiggestId like sendMessage, merges the returned batch and publishes it to
     * messagesFromTop; errors are only printed.
     */
    fun getTopMessagesFromUser(receiverId: Int) {
        val user = user.value
        if (user != null) {
            subscription.add(
                api.topMessagesFromUser(receiverId, lastBiggestId, user.token.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { result ->
                            if (result.size > 0) {
                                allMessages.addAll(result.toHashSet())
                                getLastMessageId(result)
                                messagesFromTop.value = result
                            }
                        },
                        {
                            it.printStackTrace()
                        }
                    )
            )
        }
    }

    fun setAllMessagesRead(receiverId: Int) { //this function sets all messages from receiverId to user as already read
        val user = user.value
        if (user != null) {
            // Reset before the call, so observers see false and then true only once this request
            // succeeds.
            setAllMessagesViewedSuccessFlag.value = false
            subscription.add(
                api.setAllMessagesViewed(user.token.toString(), receiverId = receiverId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            setAllMessagesViewedSuccessFlag.value = true
                        },
                        {
                            setAllMessagesViewedSuccessFlag.value = false
                            it.printStackTrace()
                        }
                    )
            )
        }
    }

    override fun onCleared() {
        super.onCleared()
        if (!subscription.isDisposed)
            subscription.dispose()
    }
}
