package uk.co.lanbetro.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.audio.AudioService

@RunWith(RobolectricTestRunner::class)
class AppStartScratch {
    private fun bind() {
        val app = RuntimeEnvironment.getApplication()
        val s = Robolectric.buildService(AudioService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java), s.onBind(Intent()))
    }

    @Test
    fun flows() {
        bind()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("language", Context.MODE_PRIVATE).edit().putString("current_language", "en").commit()
        val a1 = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("first run finishing=${a1.isFinishing} nextA=${shadowOf(a1).nextStartedActivity?.component?.className} next=${shadowOf(app).nextStartedActivity?.component?.className}")
        if (true) return
        val a2 = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val nav = a2.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        println("tabs=${nav.menu.size()} titles=${(0 until nav.menu.size()).map { nav.menu.getItem(it).title }}")
        for (i in 0 until nav.menu.size()) {
            try {
                nav.selectedItemId = i
                shadowOf(Looper.getMainLooper()).idle()
                println("tab $i -> ${a2.supportFragmentManager.fragments.filter { !it.isHidden }.map { it.javaClass.simpleName + ":" + it.tag }} title=${a2.title}")
            } catch (e: Throwable) { println("tab $i FAILED $e"); e.printStackTrace() }
        }
        val a3 = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("ROUTE_URL", "wt://map")).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("route map -> ${a3.supportFragmentManager.fragments.filter { !it.isHidden }.map { it.javaClass.simpleName + ":" + it.tag }}")
        val a4 = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("ROUTE_URL", "wt://events")).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("route events -> ${a4.supportFragmentManager.fragments.filter { !it.isHidden }.map { it.javaClass.simpleName + ":" + it.tag }}")
        for (cls in listOf("modules.rewards.RewardsActivity", "modules.terms.TermsActivity", "modules.settings.SettingsActivity", "modules.badges.BadgeGroupsActivity", "modules.mapping.LocationDebugActivity", "modules.trails.TrailsListActivity")) {
            try {
                @Suppress("UNCHECKED_CAST")
                val c = Class.forName("uk.co.lanbetro.core.$cls") as Class<android.app.Activity>
                val a = Robolectric.buildActivity(c, Intent().putExtra("X", "y")).setup().get() as androidx.fragment.app.FragmentActivity
                shadowOf(Looper.getMainLooper()).idle()
                val f = a.supportFragmentManager.findFragmentByTag("MAIN_FRAGMENT")
                println("$cls -> ${f?.javaClass?.simpleName} args=${f?.arguments?.keySet()} title=${a.title}")
            } catch (e: Throwable) { println("$cls FAILED $e"); e.printStackTrace() }
        }
    }
}
