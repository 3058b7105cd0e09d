/*
 * One survey question as read from JSON; maxLength stays 240 and optional stays false unless the
 * JSON sets them.
 */
package uk.co.lanbetro.core.model

class SurveyQuestion {
    var title = ""
    var text = ""
    var type: String? = null
    var maxLength: Int? = 240
    var optional: Boolean? = false
    var options: List<SurveyOption> = listOf()
    var linkTitle: String? = null
    var linkUrl: String? = null
    var id = ""
}
