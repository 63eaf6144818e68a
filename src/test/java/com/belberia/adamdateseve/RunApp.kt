package com.belberia.adamdateseve

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the program as its host does, under Robolectric: the application from the manifest, then
 * the launcher activity, against the backend stand-in; prints what the first screen shows.
 * Run by the README's start command (not by `mvn test`, whose pattern it does not match).
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @get:Rule val backend = BackendRule()

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        waitUntil { activity.findViewById<View>(R.id.progress)?.visibility != View.VISIBLE }
        println("Application: ${context.javaClass.name}; first screen: ${type.name}")
        describe(activity.window.decorView, "")
    }

    private fun describe(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        if (id != null || text.isNotEmpty()) println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), "$indent  ")
    }
}
