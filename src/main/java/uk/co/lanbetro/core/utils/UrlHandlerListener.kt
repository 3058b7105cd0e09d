package uk.co.lanbetro.core.utils

import android.content.Intent

/**
 * Given the intent built for an app link before it is started; returns true when it dealt with
 * the intent itself, so the intent is not started.
 */
interface UrlHandlerListener {
    fun handleUrlOpenIntent(intent: Intent): Boolean
}
