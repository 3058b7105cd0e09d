package uk.co.lanbetro.core.cms

/**
 * The top-level wrapper of the localised data; pages, places, trails and tags sit under data.
 */
class LocaleBundlesWrapper(
    val data: LocaleBundlesDataWrapper
)
