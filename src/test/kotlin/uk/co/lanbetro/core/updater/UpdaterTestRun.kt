package uk.co.lanbetro.core.updater

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cmsserver.CmsServer
import java.io.File
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.audio.AudioService
import uk.co.lanbetro.core.theme.Theme

/**
 * Starts the CMS server replacement on a free port and points the theme's server URLs at it
 * (undo with TestContent.resetTheme()).
 */
internal fun startCmsServer(content: File = File("stubs/cms-content")): CmsServer {
    val server = CmsServer.start(0, content)
    val keys = listOf("modules.updater.auth_url", "modules.updater.download_url", "modules.updater.data_url",
            "modules.updater.beacon_url", "modules.noticeboard.url")
    TestContent.setTheme(*keys.map { it to Theme.getInstance().getString(it).replace("http://127.0.0.1:8085", server.baseUrl) }.toTypedArray(),
            "modules.wordpress.urls" to JSONArray(listOf(server.baseUrl + "/wp/places.json")))
    return server
}

/** Idles the main looper while background threads work, until done() or 30 s; false on timeout. */
internal fun idleUntil(done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 30_000
    while (!done()) {
        if (System.currentTimeMillis() > deadline) return false
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return true
}

internal fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

/**
 * Creates the activity of the intent with the app's AudioService bound, as Android binds it from
 * the manifest.
 */
@Suppress("UNCHECKED_CAST")
internal fun startScreen(intent: Intent): Activity {
    val app = RuntimeEnvironment.getApplication()
    val audioService = Robolectric.buildService(AudioService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java), audioService.onBind(Intent()))
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
}

/**
 * Starts the activity of the intent and runs it until it starts another screen (returned) or
 * shows a dialog (null is returned).
 */
internal fun runScreen(intent: Intent): Pair<Activity, Intent?> {
    val activity = startScreen(intent)
    var next: Intent? = null
    check(idleUntil { next = nextAppScreen(); next != null || latestDialog() != null }) { "the update did not end" }
    return activity to next
}

/** The next screen of this app started, passing over the system's (permission requests). */
internal fun nextAppScreen(): Intent? {
    val app = RuntimeEnvironment.getApplication()
    while (true) {
        val intent = shadowOf(app).nextStartedActivity ?: return null
        if (intent.component?.packageName == app.packageName) return intent
    }
}

internal fun visibleText(view: View): String = when {
    view.visibility != View.VISIBLE -> ""
    view is TextView -> view.text.toString() + "\n"
    view is ViewGroup -> (0 until view.childCount).joinToString("") { visibleText(view.getChildAt(it)) }
    else -> ""
}
