/*
 * The start (see README): boots the app in Robolectric from its manifest with the stand-ins up,
 * lets the splash pass, prints what the main screen shows and saves it as target/start/main.png,
 * then taps the server view and prints the server list screen, then the settings and the lucky
 * wheel; back on the main screen it taps
 * connect (answering the VPN permission as a user would), prints the connected screen, stops and
 * prints the link report.
 * Run by `mvn -B test -Dtest=AppStart -Drobolectric.logging=stdout`; not part of the test run.
 */
package host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val next: Intent = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("== ${main.javaClass.simpleName}")
        show(main.window.decorView, main)
        val root = main.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start/main.png").apply { parentFile.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved ${png.absolutePath}")

        main.findViewById<View>(main.resources.getIdentifier("serverView", "id", main.packageName)).performClick()
        val list = Robolectric.buildActivity(Class.forName(shadowOf(main).nextStartedActivity.component!!.className) as Class<Activity>).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        println("== ${list.javaClass.simpleName}")
        show(list.window.decorView, list)
        println("== backend served: " + host.backend.Backend.received.map { it.path }.distinct())

        for (button in listOf("btnSetting", "btnTurntable")) {
            tap(main, button)
            val screen = Robolectric.buildActivity(Class.forName(shadowOf(main).nextStartedActivity.component!!.className) as Class<Activity>).setup().get()
            println("== ${screen.javaClass.simpleName}")
            show(screen.window.decorView, screen)
        }

        tap(main, "btnConnect")
        repeat(200) {
            shadowOf(main).nextStartedActivityForResult?.let { shadowOf(main).receiveResult(it.intent, Activity.RESULT_OK, null) }
            if (main.findViewById<View>(main.resources.getIdentifier("btnStop", "id", main.packageName)).isShown) return@repeat
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        repeat(40) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        println("== ${main.javaClass.simpleName}, connected")
        show(main.window.decorView, main)

        tap(main, "btnStop")
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(main.resources.getIdentifier("btnOk", "id", main.packageName)).performClick()
        repeat(60) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        val report = Robolectric.buildActivity(Class.forName(shadowOf(main).nextStartedActivity.component!!.className) as Class<Activity>).setup().get()
        println("== ${report.javaClass.simpleName}")
        show(report.window.decorView, report)
    }

    private fun tap(activity: Activity, id: String) {
        activity.findViewById<View>(activity.resources.getIdentifier(id, "id", activity.packageName)).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Prints each shown view that carries an id or a text. */
    private fun show(view: View, activity: Activity) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) runCatching { activity.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
        if (id != null || text != null) {
            val kind = if (view.isClickable) "button" else view.javaClass.simpleName
            println("  $kind ${id ?: ""} ${text?.let { "\"$it\"" } ?: ""}".trimEnd())
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), activity)
    }
}
