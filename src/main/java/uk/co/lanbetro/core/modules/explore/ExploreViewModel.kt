package uk.co.lanbetro.core.modules.explore

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Shared by the explore screen and its map and list pages: holds the data source and passes pin
 * taps on as events.
 */
class ExploreViewModel : ViewModel() {

    sealed class Event {
        class ShowActionsList(val waypointPin: WaypointPin) : Event()
        class PlayPrimaryAudio(val waypointPin: WaypointPin) : Event()
        class ShowInfo(val pin: Pin) : Event()
    }

    private val mutableDataSource = MutableLiveData<MapListDataSource?>()
    val dataSource: LiveData<MapListDataSource?> = mutableDataSource

    private val events = MutableSharedFlow<Event>(extraBufferCapacity = 8)

    fun getEventsFlow(): Flow<Event> = events

    fun setDataSource(dataSource: MapListDataSource) {
        mutableDataSource.value = dataSource
    }

    /**
     * Re-publishes the data source so observers redraw completion state.
     */
    fun trailUpdated() {
        mutableDataSource.value = mutableDataSource.value
    }

    /**
     * A waypoint opens its actions (audio and info) in the bottom sheet; a place opens its page.
     */
    fun showInfo(pin: Pin) {
        events.tryEmit(if (pin is WaypointPin) Event.ShowActionsList(pin) else Event.ShowInfo(pin))
    }
}
