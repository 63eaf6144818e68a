package com.belberia.adamdateseve.messaging

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.belberia.adamdateseve.commons.events.MessageReceivedEvent
import com.belberia.adamdateseve.commons.events.NotificationReceivedEvent
import com.belberia.adamdateseve.db.BonanzaDatabase
import com.belberia.adamdateseve.model.NotificationCount

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        sendTokenToBackend(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d("msg", "From: ${remoteMessage.from}")
        showMessage(remoteMessage)
    }

    fun sendTokenToBackend(token: String?) {
        Log.i("msg", "send token to backend")
        val settings: SharedPreferences = getSharedPreferences("bonanza_prefs", Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean("send_token_to_backend", true)
        editor.commit()
    }

    @SuppressLint("CheckResult")
    private fun showMessage(message: RemoteMessage?) {
        if(message == null) {
            return
        }

        // save in db
        saveNotification(message)
        showNotificationBadgeInApp(message)
    }

    fun showNotificationBadgeInApp(remoteMessage: RemoteMessage) {
        val dataPayload = remoteMessage.data
        if (dataPayload != null) {
            // a message without a type (a plain notification) carries no count
            val type = dataPayload["type"] ?: return
            val countStr = dataPayload["count"]
            val count = Integer.parseInt(countStr ?: "0")

            EventBus.getDefault().post(NotificationReceivedEvent(type, count))
            if ("messages".equals(type, ignoreCase = true)) {
                var senderId = -1
                try {
                    senderId = Integer.parseInt(dataPayload["sender_id"] ?: "0")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                EventBus.getDefault().post(MessageReceivedEvent(senderId))
            }

        }

    }

    fun saveNotification(remoteMessage: RemoteMessage) {
        val dataPayload = remoteMessage.data
        if (dataPayload != null) {
            // a message without a type (a plain notification) carries no count
            val type = dataPayload["type"] ?: return
            val countStr = dataPayload["count"]
            val count = Integer.parseInt(countStr ?: "0")
            saveNotificationCountInDb(type, count)
        }
    }

    fun saveNotificationCountInDb(type: String, count: Int) {
        if(!isTypeValid(type)) return

        var notificationCount = NotificationCount(type, count)

        val db = BonanzaDatabase.getInstance(getApplicationContext())
        var notificationCountDao = db?.notificationCountDao()
        Observable.create<NotificationCount> { subscriber ->
            // insert aborts on an existing row of the type: a later count of that type updates it
            if (notificationCountDao?.findByType(type) == null) notificationCountDao?.insert(notificationCount) else notificationCountDao.update(notificationCount)
            subscriber.onNext(notificationCount)
            subscriber.onComplete()
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { savedNotificationCount ->
                            Log.i("msg",  "savedNotificationCount is saved in db:" +
                                    savedNotificationCount.type + " - " +
                                    savedNotificationCount.count
                            )
                        },
                        { e ->
                            Log.i("msg", "savedNotificationCount is not saved in db")
                        }

                )
    }

    fun isTypeValid(type: String) : Boolean {
        if("views" ==  type) return true
        if("likes" == type) return true
        if("messages" ==  type) return true
        return false
    }
}
