package uk.co.lanbetro.core.modules.updater

import android.content.Context
import uk.co.lanbetro.core.model.AppPreferences
import uk.co.lanbetro.core.theme.Theme

/**
 * Decides which resources the asset downloader fetches or removes. With partial sync on, the
 * resources of a section offered in modules.partial_sync.section_ids are kept only while the user
 * has that section selected; resources of any other section (pages, media library) always are.
 */
class PartialSync(context: Context) {

    private val enabled = Theme.getInstance().getBoolean("modules.partial_sync.enabled")
    private val optionalSections: List<String> =
        if (enabled) Theme.getInstance().getList("modules.partial_sync.section_ids", String::class.java) else listOf()
    private val selectedSections = AppPreferences(context).getPartialSyncSections()

    private fun isDeselected(resource: MagnusDbResource) =
        resource.section in optionalSections && resource.section !in selectedSections

    fun canDownload(resource: MagnusDbResource): Boolean = !isDeselected(resource)

    fun shouldDelete(resource: MagnusDbResource): Boolean = isDeselected(resource)
}
