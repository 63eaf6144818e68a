package com.belberia.adamdateseve

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.belberia.adamdateseve.backend.Backend
import com.belberia.adamdateseve.billing.BillingClientLifecycle
import com.corundumstudio.socketio.SocketIOServer
import com.belberia.adamdateseve.db.BonanzaDatabase
import com.belberia.adamdateseve.injection.NetworkModule
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.registration.activity.BaseRegistrationActivity
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.behavior.SwipeDismissBehavior
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Runs the main looper until the condition holds: work on RxJava's io threads posts back to it. */
fun waitUntil(timeoutMillis: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMillis ms")
        Thread.sleep(20)
    }
}

/** waitUntil that also moves the main looper's clock, for work the screens post with a delay. */
fun await(timeoutMillis: Long = 10000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); condition() }

/** Runs the main looper with its clock moved on past the screens' short delays. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))

/** Waits for a toast and returns its text. */
fun waitForToast(): String {
    waitUntil { ShadowToast.getTextOfLatestToast() != null }
    return ShadowToast.getTextOfLatestToast().toString()
}

/** Starts the backend stand-in at the app's addresses for each test, with its seed data. */
class BackendRule : ExternalResource() {
    lateinit var backend: Backend

    override fun before() {
        // Room's instance and the billing client are static and outlive each test's application:
        // each test opens its own, as a new process would, on emptied tables (the file stays).
        BonanzaDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        BillingClientLifecycle::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        onWorker { BonanzaDatabase.getInstance(RuntimeEnvironment.getApplication())!!.clearAllTables() }
        backend = Backend.start()
    }

    override fun after() {
        backend.stop()
    }
}

/** Logs a seeded user in at the backend and stores it in Room in place of any other, as the e-mail login does. */
fun storeLoggedInUser(email: String, password: String = "password"): User {
    val api = NetworkModule.provideApi(NetworkModule.providesRetrofit(NetworkModule.providesOkHttpClient()))
    val user = api.handleEmailLogin(email, password).blockingFirst()
    onWorker { BonanzaDatabase.getInstance(RuntimeEnvironment.getApplication())!!.userDao().run { delete(); insert(user) } }
    return user
}

/** The user stored in Room. */
fun storedUser(): User? = onWorker { BonanzaDatabase.getInstance(RuntimeEnvironment.getApplication())!!.userDao().get() }

/** Runs the work off the main thread, which runs the tests and on which Room refuses queries. */
fun <T> onWorker(work: () -> T): T {
    var result: Result<T>? = null
    Thread { result = runCatching(work) }.apply { start() }.join()
    return result!!.getOrThrow()
}

/** Waits until the socket stand-in has the user's connection in the user's room. */
fun waitForSocketRoom(backend: Backend, userId: Int) {
    val field = Backend::class.java.getDeclaredField("io").apply { isAccessible = true }
    val io = field.get(backend) as SocketIOServer
    waitUntil { io.getRoomOperations("user:$userId").clients.isNotEmpty() }
}

/**
 * Refuses the permission that the place dialog's "use my current location" asks for, and tells
 * whether the snackbar that follows can be swiped away (it can only inside a CoordinatorLayout).
 */
fun refusedLocationSnackbarIsSwipeable(activity: BaseRegistrationActivity): Boolean {
    activity.findViewById<View>(R.id.text_location).performClick()
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
    settle()
    val request = shadowOf(activity).lastRequestedPermission
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    settle()
    val params = activity.window.decorView.firstOf(Snackbar.SnackbarLayout::class.java)!!.layoutParams
    return params is CoordinatorLayout.LayoutParams && params.behavior is SwipeDismissBehavior<*>
}

/** The first view of the type in the tree under this one, depth first. */
fun <T : View> View.firstOf(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).firstOf(type) } }
