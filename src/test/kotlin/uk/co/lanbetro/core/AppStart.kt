package uk.co.lanbetro.core

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.audio.AudioService
import uk.co.lanbetro.core.utils.handleUrl

/**
 * The README's start command (not a test: the normal test run leaves it out). It starts the app
 * from its launcher intent as Android would, prints the screen's visible text and saves a
 * screenshot under target/screenshots. Given -Durl=wt://…, it then opens the link through the
 * app's router and does the same for the screen that opens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // Android binds the app's services from the manifest; Robolectric only binds those it is given.
        val application = RuntimeEnvironment.getApplication()
        val audioService = Robolectric.buildService(AudioService::class.java).create().get()
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, AudioService::class.java), audioService.onBind(Intent())
        )

        val launcher = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage("uk.co.lanbetro.core")
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        idle()
        // On a first run the launcher hands over to onboarding (or the update) and closes.
        if (activity.isFinishing) {
            activity = followStartedActivity() ?: activity
        }
        show(activity, "start")

        val url = System.getProperty("url")
        if (url.isNullOrEmpty() || url.startsWith("\${")) {
            return
        }
        println("== Opening $url")
        // Only what the link starts is followed.
        while (shadowOf(application).nextStartedActivity != null) {
        }
        val handled = handleUrl(activity, false, url, null, null)
        idle()
        val next = followStartedActivity()
        when {
            next != null -> show(next, "url")
            handled -> show(activity, "url")
            else -> println("The app does not open $url")
        }
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun followStartedActivity(): Activity? {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        idle()
        return activity
    }

    private fun show(activity: Activity, name: String) {
        println("== ${activity.javaClass.simpleName}")
        val root = activity.window.decorView
        printText(root)
        val dialogView = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && ownerOf(it.context) === activity }?.window?.decorView
        dialogView?.let { printText(it) }

        if (root.width == 0 || root.height == 0) {
            val metrics = activity.resources.displayMetrics
            root.measure(
                View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY)
            )
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialogView?.let {
            // A dialog is drawn centred over the dimmed screen, as Android shows it.
            if (it.width == 0 || it.height == 0) {
                it.measure(
                    View.MeasureSpec.makeMeasureSpec(root.width * 9 / 10, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(root.height * 9 / 10, View.MeasureSpec.AT_MOST)
                )
                it.layout(0, 0, it.measuredWidth, it.measuredHeight)
            }
            canvas.drawColor(0x99000000.toInt())
            canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
            it.draw(canvas)
        }
        val file = File("target/screenshots/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: ${file.absolutePath}")
    }

    private fun ownerOf(context: Context?): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> ownerOf(context.baseContext)
        else -> null
    }

    private fun printText(view: View) {
        if (view.visibility != View.VISIBLE) {
            return
        }
        if (view is TextView && view.text.isNotBlank()) {
            println(view.text)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                printText(view.getChildAt(i))
            }
        }
    }
}
