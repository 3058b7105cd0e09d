/*
 * Runs the content update screen and starts it only once, on the first resume. The updater, asset
 * downloader and CMS updater all share one file manager. The CMS updater gets the first chance;
 * otherwise the updater fetches remote data and reports back through the listener methods. An
 * up-to-date result goes through an OK dialog to updateComplete, a failure shows the reason and
 * finishes the activity, and a success starts the asset downloader on a background thread.
 * updateComplete may hand over to the WordPress import; otherwise it stamps the registry date,
 * records the app version and restarts MainActivity in a new task.
 */
package uk.co.lanbetro.core.modules.updater

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import java.util.Date

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.cms.BundleFileManager
import uk.co.lanbetro.core.cms.FileManager
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry
import uk.co.lanbetro.core.helpers.AppUpdatedHelper
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.Theme

class MagnusUpdaterFragment : BaseFragment(), MagnusUpdater.MagnusUpdaterListener {

    private lateinit var bundleRegistry: PreferencesBundleRegistry
    private lateinit var db: MagnusUpdaterDatabase
    private lateinit var updater: MagnusUpdater
    private lateinit var downloader: MagnusUpdaterAssetDownloader
    private lateinit var fileManager: FileManager
    private lateinit var cmsUpdater: CmsUpdater
    /**
     * Makes onResume start the update only once per fragment instance, since onResume runs on
     * every return to the screen; it is a plain field, so a recreated fragment starts again.
     */
    private var started = false

    lateinit var messageLabel: TextView
    lateinit var progressLabel: TextView
    private lateinit var progressView: ProgressBar

    /**
     * Every lateinit field is set here and later read by onResume and the callbacks, so this must
     * run first; a missing context or view returns early.
     */
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val ctx = context ?: return
        val dir = StorageManager.getDir(ctx)?.absolutePath
        if (contentView == null) return
        messageLabel = contentView.findViewById(R.id.messageLabel)
        progressLabel = contentView.findViewById(R.id.progressLabel)
        progressView = contentView.findViewById(R.id.progress_bar)
        bundleRegistry = PreferencesBundleRegistry(ctx)
        progressLabel.text = ""
        db = MagnusUpdaterDatabase(ctx)
        fileManager = BundleFileManager(ctx, dir)
        // The fragment is the updater's listener, so the updater's results reach it through the
        // override methods below.
        updater = MagnusUpdater(ctx, fileManager, this)
        downloader = MagnusUpdaterAssetDownloader(ctx, db, fileManager)
        cmsUpdater = CmsUpdater(this, fileManager)
        // Missing arguments or a missing key both give false.
        updater.skipUpdateCheck = arguments?.getBoolean("SKIP_UPDATE_CHECK") ?: false
    }

    override fun getContentLayout(): Int {
        return R.layout.updater_fragment
    }

    override fun onResume() {
        super.onResume()

        if (!started) {
            messageLabel.setText(Theme.getInstance()
                    .getString("modules.updater.installing_text"))
            started = true
            // The theme's updater settings may select a CMS importer instead of the content feed.
            if (!cmsUpdater.start(updater.skipUpdateCheck)) updater.useRemoteData()
        }
    }

    fun updateComplete(success: Boolean, failure: Int) {
        // The WordPress import, when the theme has one, runs after the content and ends here again.
        if (cmsUpdater.runWordPress()) return
        progressLabel.text = "Update finished"
        // Loaded now, so the bundles the updater registered are kept when the date is saved.
        bundleRegistry.load()
        bundleRegistry.updateLastModifiedDate(Date())
        bundleRegistry.save()
        // update complete launch default bundle
        val ctx = context ?: return
        AppUpdatedHelper(ctx).storeCurrentAppVersion()
        val intent = Intent(ctx, MainActivity::class.java)
        // The two flags start MainActivity as the root of a fresh task, dropping the updater's
        // task so Back cannot return to it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        this.startActivity(intent)
    }

    override fun bundlesUpToDate() {

        AlertDialog.Builder(context)
                .setTitle("Content Download")
                .setMessage("No updates are available. You have the latest content.")
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK"),
                        DialogInterface.OnClickListener({ dialogueInterface, ident ->
                            updateComplete(true, 0)
                        }))
                .show()

    }
    /**
     * OK finishes the host activity without calling updateComplete, so this path records neither
     * the date nor the app version.
     */
    override fun bundleCreationFailed(reason: String) {
        AlertDialog.Builder(context)
                .setTitle("Content Update")
                .setMessage("Something went wrong when updating the content: " + reason)
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK"),
                        DialogInterface.OnClickListener({ dialogueInterface, ident ->
                            activity?.finish()
                        }))
                .show()

    }
    override fun bundleCreationSuccess() {
        // doAsync runs the block on a background thread, and uiThread hands UiThreadCallback to
        // the main thread; the listener is attached before start().
        doAsync {
            uiThread(UiThreadCallback(this@MagnusUpdaterFragment))
            downloader.listener = DownloadListener(this, this@MagnusUpdaterFragment)
            downloader.start()

        }
    }


}
