package uk.co.lanbetro.core

import android.content.Context
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.theme.Theme

/**
 * Shared test fixture: the sample content of src/test/resources/content, in the layout the
 * content updater's writers leave on disk (<Container>/<bundleId>/<language>/metadata.json, with
 * contents/ and trail.kml beside it). Places lie near 51.50,-0.12: place-westminster, place-eye
 * and place-somerset on trail-riverside (its KML has an unlinked cafe waypoint as the 3rd), and
 * place-oak on trail-oak (badge groups "oak" and "_password_oak"). place-somerset has beacon
 * "beacon-somerset"; place-oak belongs to content theme theme-history only. Also page-welcome,
 * quiz-riverside, reward1 (river-tea for trail-riverside, welcome, hunt-prize),
 * survey-riverside (unlocked by trail-riverside), hunt-park, theme-history, theme-nature,
 * linkscreen0 and badgegroups__ (groups river and oak).
 */
object TestContent {

    /**
     * Replaces the app's content root with the sample content and clears the bundle cache.
     */
    fun install(context: Context = RuntimeEnvironment.getApplication()): File {
        val root = File(LanbeTroBundleManager.rootBundlesPath(context))
        root.deleteRecursively()
        File(TestContent::class.java.getResource("/content")!!.toURI()).copyRecursively(root, overwrite = true)
        LanbeTroBundleManager.clearCache()
        // FileProvider keeps its roots across tests, which each have their own files folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        return root
    }

    /**
     * Sets dotted theme keys for this test, e.g. "modules.trails.checkin_ordered" to true. The
     * theme stays changed for later tests in the same run, so call [resetTheme] when done.
     */
    fun setTheme(vararg values: Pair<String, Any?>) {
        val field = Theme::class.java.getDeclaredField("mRoot").apply { isAccessible = true }
        val root = field.get(Theme.getInstance()) as JSONObject
        for ((key, value) in values) {
            val parts = key.split(".")
            var node = root
            for (part in parts.dropLast(1)) {
                node = node.optJSONObject(part) ?: JSONObject().also { node.put(part, it) }
            }
            node.put(parts.last(), value ?: JSONObject.NULL)
        }
    }

    /**
     * Drops the theme, so it is read again from app.json on next use.
     */
    fun resetTheme() {
        Theme::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }
}
