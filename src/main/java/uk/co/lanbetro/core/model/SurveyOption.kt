/*
 * One selectable answer for a question: an id and its display text.
 */
package uk.co.lanbetro.core.model

class SurveyOption {
    var id = ""
    var text = ""
}
