package uk.co.lanbetro.core.modules.updater

/**
 * Run on the UI thread once the bundles are written and the asset download is about to start.
 */
class UiThreadCallback(private val fragment: MagnusUpdaterFragment) : (MagnusUpdaterFragment) -> Unit {
    override fun invoke(f: MagnusUpdaterFragment) {
        fragment.progressLabel.text = "Downloading media files"
    }
}
