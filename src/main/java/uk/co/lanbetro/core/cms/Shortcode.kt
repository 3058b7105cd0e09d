/*
 * Pairs a compiled pattern with either a fixed replacement or a replacer function.
 */
package uk.co.lanbetro.core.cms

class Shortcode(regexString: String, val replacementString: String?, val replacer: ((List<String>) -> String)?) {

    val regex: Regex = regexString.toRegex()

}
