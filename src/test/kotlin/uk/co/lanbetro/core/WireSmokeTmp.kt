package uk.co.lanbetro.core

import android.app.AlertDialog
import android.os.Looper
import cmsserver.CmsServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import uk.co.lanbetro.core.modules.updater.UpdaterActivity
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.Theme

// TEMPORARY smoke check of the importer wiring; to be deleted.
@RunWith(RobolectricTestRunner::class)
class WireSmokeTmp {
    lateinit var server: CmsServer

    @Before fun up() { server = CmsServer.start(8085, File("stubs/cms-content")) }
    @After fun down() { server.stop() }

    private fun updater(): JSONObject {
        val f = Theme::class.java.getDeclaredField("mRoot"); f.isAccessible = true
        return (f.get(Theme.getInstance()) as JSONObject).getJSONObject("modules").getJSONObject("updater")
    }

    private fun run(label: String) {
        val app = RuntimeEnvironment.getApplication()
        val audioService = Robolectric.buildService(uk.co.lanbetro.core.audio.AudioService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            android.content.ComponentName(app, uk.co.lanbetro.core.audio.AudioService::class.java), audioService.onBind(android.content.Intent()))
        val controller = Robolectric.buildActivity(UpdaterActivity::class.java).setup()
        val end = System.currentTimeMillis() + 90000
        var result = "timeout"
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(app).nextStartedActivity
            if (next != null) { result = "started " + next.component?.className; break }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            if (dialog != null && dialog.isShowing) { result = "dialog " + shadowOf(dialog).message; break }
            Thread.sleep(50)
        }
        val dir = StorageManager.getDir(app)!!
        println("== $label: $result")
        dir.walk().filter { it.isFile }.forEach { println("   " + it.relativeTo(dir)) }
    }

    @Test fun magnusWithWordPress() { updater().remove("api_version"); run("magnus+wp") }

    @Test fun v2() { updater().put("api_version", "2"); run("v2") }

    @Test fun v2Localised() {
        updater().put("api_version", "2").put("data_url", "http://127.0.0.1:8085/v2/localised")
            .put("translations_url", "http://127.0.0.1:8085/v2/translations")
        run("v2 localised")
        updater().put("data_url", "http://127.0.0.1:8085/v2/data").remove("translations_url")
    }

    @Test fun v1() {
        updater().put("api_version", "1").put("download_url", "http://127.0.0.1:8085/v1"); run("v1")
        updater().put("download_url", "http://127.0.0.1:8085/magnus")
    }

    @Test fun v1Down() {
        updater().put("api_version", "1").put("download_url", "http://127.0.0.1:8085/v1")
        server.setFailing(true); run("v1 down")
        updater().put("download_url", "http://127.0.0.1:8085/magnus")
    }

    @Test fun v2Down() { updater().put("api_version", "2"); server.setFailing(true); run("v2 down") }
}
