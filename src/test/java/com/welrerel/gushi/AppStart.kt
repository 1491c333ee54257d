package com.welrerel.gushi

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welrerel.gushi.manager.Backend
import com.welrerel.gushi.ui.main.MainActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stub.backend.BackendServer
import java.io.File
import java.net.URI

/**
 * The README's start command: the backend stand-in on the base-URL setting's port, then the app under
 * Robolectric from its manifest, opened at the launcher activity; prints what the screen shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTestBase() {
    @Test
    fun start() {
        val port = URI(System.getProperty("gushi.backend.url", "http://localhost:8765/")).port
        val backend = BackendServer.start(port)
        Backend.baseUrl = backend.baseUrl()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("courses") { CourseData.getCourseList() != null }
        println("== ${activity.title}: ${activity.javaClass.simpleName}")
        println(texts(activity.window.decorView).joinToString("\n"))
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog")
            println(texts(it.window!!.decorView).joinToString("\n"))
        }
        screenshot(activity)
        backend.stop()
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun screenshot(activity: Activity) {
        try {
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screen: target/start-screen.png")
        } catch (e: Throwable) {
            println("== no screenshot: $e")
        }
    }
}
