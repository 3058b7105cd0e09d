/*
 * Describes one home button by image file, description and link; intent parses the link with
 * URI.create, which throws on malformed strings.
 */
package uk.co.lanbetro.core.modules.home

import android.content.Context
import android.content.Intent
import java.net.URI
import uk.co.lanbetro.core.utils.buildIntentFromUrl

data class HomeScreenItem(val imagePath: String, val description: String, val uriString: String) {
    fun intent(context: Context): Intent? {
        val uri = URI.create(uriString)
        return buildIntentFromUrl(context, uri, null);
    }
}
