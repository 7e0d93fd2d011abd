package com.ixrolix.atvremote.session

import android.util.Log

import com.ixrolix.atvremote.airplay.AirPlayClient

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun startCast(connect: suspend () -> AirPlayClient) {
    runCatching { connect() }.onSuccess {
        // Any existing cast is marked not yet streaming; a null cast stays null.
        RemoteSession._state.update { st ->
            st.copy(
                cast = st.cast?.copy(connecting = true),
            )
        }
        RemoteSession.pollCast()
    }.onFailure { e ->
        // A cast that a newer one replaced was cancelled by it and is already torn down.
        if (e is CancellationException) return@onFailure
        Log.e("ATVRemote", "cast failed", e)
        // A failure whose message mentions "cancelled" is not reported to the user.
        val msg = e.message
        val suppress = msg != null && "cancelled" in msg
        RemoteSession._state.update {
            it.copy(
                cast = null,
                castError = if (suppress) null else "Couldn't cast: ${msg ?: "failed"}",
            )
        }
        // State is cleared before teardown, so the UI drops the cast even if stopping stalls.
        RemoteSession.stopCastInternal()
    }
}
