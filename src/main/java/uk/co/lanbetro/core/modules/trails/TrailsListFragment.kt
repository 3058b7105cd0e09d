package uk.co.lanbetro.core.modules.trails

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.modules.destinatorselector.TrailsListAdapter
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.theme.Theme

/**
 * The plain list of trails (used when the theme does not ask for cards), in title order without
 * "_hidden" trails. A tap opens the trail's information screen, or its map when the theme has no
 * information screen, once any password is given.
 */
class TrailsListFragment : BaseFragment() {

    override fun getContentLayout(): Int = R.layout.activity_trail_cards

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val context = context ?: return
        val view = contentView ?: return
        val theme = Theme.getInstance()

        val trails = LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle::class.java)
            .filter { !it.badgeGroups.contains("_hidden") }
            .sortedBy { it.title }
        val passwordProtectedTrail = PasswordProtectedTrail(context)

        view.findViewById<View?>(R.id.btnLink)?.visibility = View.GONE
        view.findViewById<RecyclerView>(R.id.rcvTrailsList).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = TrailsListAdapter(trails, null)
            addOnItemTouchListener(RecyclerTouchListener(context, object : RecyclerTouchListener.RecyclerItemClickListener {
                override fun onClick(view: View, position: Int) {
                    val trail = trails.getOrNull(position) ?: return
                    passwordProtectedTrail.authorise(trail) { showTrail(trail) }
                }
            }))
        }

        setTitle(theme.getString("modules.trails.title"))
    }

    private fun showTrail(trail: TrailBundle) {
        val context = context ?: return
        val intent = if (Theme.getInstance().getBoolean("modules.trails.show_info_screen")) {
            Intent(context, TrailInfoActivity::class.java).putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, trail.bundleId)
        } else {
            Intent(context, OnlineMapActivity::class.java)
                .putExtra("ROUTE_BUNDLE_ID_EXTRA", trail.bundleId)
                .putExtra("SHOW_ONLY_ROUTE_EXTRA", true)
        }
        startActivity(intent)
    }
}
