/*
 * Keeps a Socket.IO connection open for the current user and turns server pushes into EventBus
 * events for subclasses and other screens. onCreate sets up MainViewModel, and each non-null user
 * emitted by its LiveData starts connectToSocketIO. Once connected, the socket joins that user's
 * channel. The new_message and new_view payloads are parsed with Gson and posted as notification
 * events, and the socket is disconnected in onDestroy. Subclasses must call super.onCreate so the
 * view model and socket get set up.
 */
package com.belberia.adamdateseve.commons.activity

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.Gson
import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.commons.events.LiveMessageReceivedEvent
import com.belberia.adamdateseve.commons.events.NotificationReceivedEvent
import com.belberia.adamdateseve.injection.NetworkModule
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.model.socket.NewMessage
import com.belberia.adamdateseve.model.socket.NewView
import com.belberia.adamdateseve.viewmodel.MainViewModel
import com.belberia.adamdateseve.viewmodel.ViewModelFactory
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import javax.inject.Inject
import okhttp3.OkHttpClient
import org.greenrobot.eventbus.EventBus

open class BaseSocketActivity : AppCompatActivity() {

  /**
   * Assigned in initUserViewModel, so reading it before onCreate throws.
   */
  lateinit var userViewModel: MainViewModel
  /**
   * Stays null until the first user arrives, and is replaced for each later user.
   */
  var socket: Socket? = null

  @Inject
  lateinit var okHttpClient: OkHttpClient

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    initUserViewModel()
  }

  /**
   * Disconnects here so the connection does not outlive the activity.
   */
  override fun onDestroy() {
    super.onDestroy()
    socket?.disconnect()
  }

  fun initUserViewModel() {
    // The observer is bound to this activity's lifecycle and only gets user updates while the
    // activity is at least started.
    userViewModel = ViewModelProviders.of(this, ViewModelFactory(this)).get(MainViewModel::class.java)
    userViewModel.user.observe(this, Observer {
      it?.run {
        connectToSocketIO(it)
      }
    })
  }

  fun connectToSocketIO(user: User) {
    val connectToChannelJson = createJoinRoomData(user.userId)
    val options = IO.Options()
    // Forces the WebSocket transport instead of HTTP long-polling.
    options.transports = arrayOf("websocket")

    // a later user value replaces the connection made for an earlier one
    socket?.disconnect()
    socket = IO.socket(NetworkModule.SOCKET_URL, options)
    // The channel subscription is sent from the connect handler, so it is sent again each time a
    // reconnection succeeds.
    socket?.on("connect", Emitter.Listener {
      Log.i("msg", "conn to $connectToChannelJson")
      socket?.emit("subscribe-to-channel", connectToChannelJson)
    })?.on("new_message", Emitter.Listener {
      Log.i("msg", "on messae:$it")
      // Only single-argument payloads are handled and any others are ignored. The argument is
      // turned into text and parsed as JSON.
      if (it.size == 1) {
        val json = "${it[0]}"
        val newMessage = Gson().fromJson(json, NewMessage::class.java)
        // Two events are posted: a count tagged "messages", and the receiver, channel and unread
        // counts.
        EventBus.getDefault().post(NotificationReceivedEvent("messages", newMessage.unread_messages_count))
        EventBus.getDefault().post(LiveMessageReceivedEvent(newMessage.receiver_id, newMessage.chat_channel_id, newMessage.unread_messages_count, newMessage.current_chat_unread_messages_count))
      }
    })?.on("new_view", Emitter.Listener {
      Log.i("msg", "on view $it")
      if (it.size == 1) {
        val json = "${it[0]}"
        // Follows the same pattern as new_message, but posts one event tagged "views".
        val newView = Gson().fromJson(json, NewView::class.java)
        EventBus.getDefault().post(NotificationReceivedEvent("views", newView.unread_views_count))
      }
    })?.on("disconnect", Emitter.Listener {
      // Disconnects and errors are only logged here, and nothing in this class retries or tells
      // the user.
      Log.i("msg", "disconnect")
    })?.on("error", Emitter.Listener {
      Log.i("msg", "err")
    })?.on("connect_error", Emitter.Listener {
      Log.i("msg", "err conn")
    })?.on("reconnect_error", Emitter.Listener {
      Log.i("msg", "err rec" + it.toString())
    })

    // The listeners are registered before connect so the first connect event is not missed.
    socket?.connect()
  }

  /**
   * Builds the subscribe payload, e.g. userId "42" gives {"userId":"42"}.
   */
  fun createJoinRoomData(userId: String): String {
    var jsonMap: HashMap<String, String> = HashMap()
    jsonMap.put("userId", userId)
    return Gson().toJson(jsonMap)
  }

  /**
   * Only the OK button calls okClickHandler, so closing the dialog with back or an outside touch
   * skips it.
   */
  fun displayAlert(message: String, okClickHandler: () -> Unit) {
    val alert = AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(R.string.general_ok) { _, _ ->
          okClickHandler()
        }
        .create()

    alert.show()
  }
}
