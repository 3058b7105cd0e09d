/*
 * Lists the waypoint pins of the shared explore data source and keeps their playing and nearby
 * state current. The view model's data source builds the adapter. Audio broadcasts, a resume, the
 * audio bridge starting and location updates all call refreshIndicators. That method pushes the
 * latest audio status and the current place into the adapter and redraws every row. A tap on a row
 * goes back through the view model as a showInfo event.
 */
package uk.co.lanbetro.core.modules.explore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.RecyclerTouchListener

/**
 * The explore list page: the trail's waypoints, marked as playing, completed or nearby.
 */
class ExploreListFragment : BaseFragment() {
    /**
     * The view model is scoped to the activity, so this page shares its data source and events
     * with the explore screen and the map page.
     */
    private val viewModel: ExploreViewModel by activityViewModels()
    private lateinit var recyclerView: RecyclerView
    /**
     * Null until the first data source arrives; refreshIndicators does nothing while it is null.
     */
    private var adapter: ExploreListAdapter? = null

    private val audioUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshIndicators()
        }
    }

    override fun getContentLayout(): Int = R.layout.fragment_explore_list

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val view = contentView ?: return
        val context = context ?: return
        recyclerView = view.findViewById(R.id.rcv_explore_list)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addOnItemTouchListener(RecyclerTouchListener(context, object : RecyclerTouchListener.RecyclerItemClickListener {
            override fun onClick(view: View, position: Int) {
                // getOrNull ignores taps on positions outside the current list.
                adapter?.waypoints?.getOrNull(position)?.let { viewModel.showInfo(it) }
            }
        }))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each published data source, including the same one published again by trailUpdated,
        // builds a new adapter rather than updating the old one.
        viewModel.dataSource.observe(viewLifecycleOwner) { dataSource ->
            val ctx = this.context ?: return@observe
            adapter = ExploreListAdapter(ctx, dataSource?.visibleWaypointPins() ?: emptyList())
            recyclerView.adapter = adapter
            refreshIndicators()
        }
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered in onResume and unregistered in onPause, so the two calls
        // always pair and broadcasts arrive only while the page is resumed.
        context?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(audioUpdateReceiver, IntentFilter("uk.co.lanbetro.core.audio.AUDIO_UPDATE"))
        }
        // Refreshing here picks up audio and location changes made while the page was paused.
        refreshIndicators()
    }

    override fun onPause() {
        super.onPause()
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(audioUpdateReceiver) }
    }

    override fun onAudioServiceBridgeStart() {
        super.onAudioServiceBridgeStart()
        refreshIndicators()
    }

    override fun locationUpdated() {
        super.locationUpdated()
        refreshIndicators()
    }

    private fun refreshIndicators() {
        val listAdapter = adapter ?: return
        listAdapter.lastAudioStatus = audioServiceBridge.boundService?.status()
        // Stays null when there is no last location or no data source yet.
        listAdapter.currentPlaceId = lastLocation?.let { location ->
            viewModel.dataSource.value?.currentPlace(LatLng(location.latitude, location.longitude))?.bundleId
        }
        // A full refresh is needed because a new audio status or current place can change any row.
        listAdapter.notifyDataSetChanged()
    }
}
