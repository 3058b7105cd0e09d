/*
 * Holds one survey as Gson reads it from bundle JSON: its display texts and optional links, the
 * availability rule that unlocks it, and its questions.
 */
package uk.co.lanbetro.core.model

class Survey {
    var title = ""
    var instructions = ""
    var collection = ""
    var availability = SurveyAvailability()
    var linkTitle: String? = null
    var linkUrl: String? = null
    var submitConfirmTitle = ""
    var submitConfirmMessage = ""
    var submitConfirmButton = ""
    var submitActionTitle: String? = null
    var submitActionUrl: String? = null
    var submitThankyou = ""
    var missingTitle = ""
    var missingMessage = ""
    var questions: List<SurveyQuestion> = listOf()
}
