package uk.co.lanbetro.core.screens

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.URI
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.updater.nextAppScreen
import uk.co.lanbetro.core.updater.startScreen
import uk.co.lanbetro.core.utils.buildIntentFromUrl
import uk.co.lanbetro.core.utils.handleUrl

/**
 * The sample content of TestContent plus the bundles of src/test/resources/garden-content (same layout):
 * page-garden (an image, two sounds, then/now images) and place-garden (souvenir frame, tagged
 * garden, _soundimage and _argallery). Kept apart so the shared content's place lists stay as
 * they are.
 */
internal fun installContent() {
    val root = TestContent.install()
    File(Screens::class.java.getResource("/garden-content")!!.toURI()).copyRecursively(root, overwrite = true)
}

internal object Screens

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The screen a wt:// link opens, as IntentBuilder builds it. */
internal fun openLink(url: String, fromBundleId: String? = null): Activity =
    startScreen(buildIntentFromUrl(RuntimeEnvironment.getApplication(), URI.create(url), fromBundleId)!!).also { idle() }

/** A link opened from a screen with handleUrl, giving the intent it started. */
internal fun followLink(url: String, fromBundleId: String? = null): Intent {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    handleUrl(activity, false, url, null, fromBundleId)
    return shadowOf(activity).nextStartedActivity
}

/** The screen that MainActivity opens for a link routed to it (a module link without a screen of its own). */
internal fun openRoutedLink(url: String): Activity {
    val app = RuntimeEnvironment.getApplication()
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_run_done", true).commit()
    startScreen(followLink(url))
    idle()
    return startScreen(nextAppScreen()!!).also { idle() }
}

/** MainActivity after its first run, started with the intent (a routed link) or plainly. */
internal fun startMain(intent: Intent? = null): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_run_done", true).commit()
    return (startScreen(intent ?: Intent(app, MainActivity::class.java)) as MainActivity).also {
        idle()
        // What the start itself opened (the location permission request) is passed over.
        shadowOf(app).clearNextStartedActivities()
    }
}

/** MainActivity showing the fragment, as it shows routed modules. */
internal fun showInMain(fragment: Fragment, args: android.os.Bundle? = null): MainActivity {
    val main = startMain()
    main.showFragment(fragment, "screen", args, null, false)
    idle()
    return main
}

/** The dialog on show (platform or AppCompat), if any. */
internal fun shownDialog(): android.app.Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** Clicks a button (DialogInterface.BUTTON_...) of the dialog on show. */
internal fun clickDialogButton(which: Int) {
    when (val dialog = shownDialog()) {
        is androidx.appcompat.app.AlertDialog -> dialog.getButton(which).performClick()
        is android.app.AlertDialog -> dialog.getButton(which).performClick()
        else -> throw AssertionError("no alert dialog on show")
    }
    idle()
}

/** A tap on a row, as RecyclerTouchListener hears it. */
internal fun tapRow(list: RecyclerView, position: Int) {
    // Apart from the last tap, so it is not taken for a double tap.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 480, 800)
    val row = list.findViewHolderForAdapterPosition(position)!!.itemView
    val x = row.left + row.width / 2f
    val y = row.top + row.height / 2f
    val now = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        list.dispatchTouchEvent(event)
        event.recycle()
    }
    idle()
}

/** The texts on show in a list's rows, in order. */
internal fun rowTexts(list: RecyclerView): List<String> {
    idle()
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 480, 2000)
    return (0 until list.childCount).map { uk.co.lanbetro.core.updater.visibleText(list.getChildAt(it)).trim() }
}
