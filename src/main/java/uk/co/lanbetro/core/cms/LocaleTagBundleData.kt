package uk.co.lanbetro.core.cms

/**
 * A tag of the localised data; name is a translation key.
 */
class LocaleTagBundleData(
    val id: String,
    val name: String
)
