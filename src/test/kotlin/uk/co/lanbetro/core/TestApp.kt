package uk.co.lanbetro.core

import android.content.ComponentName
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.audio.AudioService

/**
 * Shared test helper: what Android does for the app that Robolectric does not.
 */
object TestApp {

    /**
     * Registers the app's AudioService for bindService, as Android binds it from the manifest;
     * screens built on BaseFragment bind it. Call before starting such a screen.
     */
    fun bindAudioService() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(AudioService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java), service.onBind(Intent()))
    }
}
