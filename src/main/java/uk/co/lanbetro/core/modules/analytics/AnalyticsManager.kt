/*
 * Forwards each event to every registered service in the order they were added, then logs its name
 * and bundle at debug level. A service added twice receives every event twice.
 */
package uk.co.lanbetro.core.modules.analytics

import android.util.Log

object AnalyticsManager {
    private val services = mutableListOf<AnalyticsService>()

    fun addService(service: AnalyticsService) {
        services.add(service)
    }

    fun event(event: AnalyticsEvent) {
        for (service in services) {
            service.event(event)
        }
        Log.d(AnalyticsManager::class.java.simpleName, "Analytics event '${event.name}' for bundle '${event.bundleId}'")
    }
}
