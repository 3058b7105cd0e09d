package uk.co.lanbetro.core.modules.analytics

import trikita.log.Log

/**
 * Where analytics events go; AnalyticsManager hands every event to each service added to it. This
 * one is a stand-in for a remote analytics service (none can be reached here): it writes each
 * event, with its bundle and attributes, to the app's log.
 */
class AnalyticsService {
    fun event(event: AnalyticsEvent) {
        Log.d("Analytics: ${event.name} bundle=${event.bundleId} attributes=${event.customAttributes ?: emptyMap<String, String>()}")
    }
}
