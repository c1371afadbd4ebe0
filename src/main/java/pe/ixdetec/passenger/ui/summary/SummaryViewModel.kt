/*
 * Drives a ride summary screen: it fetches one ride by id on creation, lets the user choose stars
 * and type a comment, then sends either a rating or a support report. Every result goes into the
 * single state flow the UI observes. Failures put the exception message into error, while
 * successes clear error or set info. A rating can only be sent once stars are chosen.
 */
package pe.ixdetec.passenger.ui.summary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.RatingBody
import pe.ixdetec.core.data.model.SupportTicketBody
import pe.ixdetec.passenger.AppContainer

class SummaryViewModel(
    private val c: AppContainer,
    private val rideId: Long,
) : ViewModel() {
    val state = MutableStateFlow(SummaryState())

    init {
        load()
    }

    fun load() = viewModelScope.launch {
        // An existing rating pre-fills stars and marks the ride rated; with none, stars becomes 0,
        // which rate() treats as nothing chosen.
        apiCall { c.api.ride(rideId) }.onSuccess { ride ->
            state.update { it.copy(ride = ride, stars = ride.myRating ?: 0, rated = ride.myRating != null, error = null) }
        }.onFailure { e -> state.update { it.copy(error = e.message) } }
    }

    fun onStars(v: Int) = state.update { it.copy(stars = v) }
    /**
     * Input is cut to 500 characters as it is typed.
     */
    fun onComment(v: String) = state.update { it.copy(comment = v.take(500)) }

    fun rate() {
        // This snapshot is what gets sent, so edits made while the request runs are left out.
        val s = state.value
        if (s.stars == 0) return
        state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            // A blank comment is sent as null, and other comments are trimmed, so " ok " becomes
            // "ok".
            apiCall { c.api.rateRide(rideId, RatingBody(s.stars, s.comment.trim().ifBlank { null })) }
                .onSuccess { resp ->
                    state.update { it.copy(sending = false, rated = true, info = resp.message) }
                }
                .onFailure { e ->
                    state.update { it.copy(sending = false, error = e.message) }
                }
        }
    }

    fun report(description: String) = viewModelScope.launch {
        apiCall {
            // The subject embeds the ride id, so ride 42 gives "#42".
            c.api.createSupportTicket(
                SupportTicketBody(
                    category = "ride_issue",
                    subject = "Problema con el viaje #$rideId",
                    description = description,
                    rideId = rideId,
                )
            )
        }.onSuccess { resp ->
            state.update { it.copy(info = resp.message) }
        }.onFailure { e ->
            state.update { it.copy(error = e.message) }
        }
    }
}
