/*
 * Describes when a survey unlocks and what is shown around it; shouldUnlock matches only when both
 * type and data are equal.
 */
package uk.co.lanbetro.core.model

class SurveyAvailability {
    var notificationDelay = 0
    var type = ""
    var data = ""
    var unavailableMessage = ""
    var unavailableLinkTitle = ""
    var unavailableLinkUrl = ""
    var notificationTitle = ""
    var notificationBody = ""

    fun shouldUnlock(type: String, data: String): Boolean {
        return this.type == type && this.data == data
    }
}
