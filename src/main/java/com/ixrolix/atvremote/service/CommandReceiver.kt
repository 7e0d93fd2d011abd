/*
 * Turns broadcast intents into remote-control actions. Each broadcast first initializes
 * RemoteSession with the application, and then its action string selects one RemoteSession call.
 * pendingBroadcast builds the PendingIntents that deliver those actions back to this receiver.
 */
package com.ixrolix.atvremote.service

import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.ixrolix.atvremote.companion.HidCommand
import com.ixrolix.atvremote.session.RemoteSession

/** Receives remote command broadcasts and forwards them to [RemoteSession]. */
class CommandReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Runs on every broadcast, before any command is dispatched, so that each command call
        // follows init.
        RemoteSession.init(context.applicationContext as Application)
        // A null action, or one matching no constant, does nothing.
        when (intent.action) {
            ACTION_SKIP_10 -> RemoteSession.skipForward()
            ACTION_BACK_10 -> RemoteSession.skipBackward()
            ACTION_PLAY_PAUSE -> RemoteSession.playPause()
            ACTION_TV -> RemoteSession.press(HidCommand.Home)
            ACTION_BACK -> RemoteSession.press(HidCommand.Menu)
            ACTION_MUTE -> RemoteSession.muteToggle()
        }
    }

    companion object {
        const val ACTION_SKIP_10 = "com.ixrolix.atvremote.SKIP_10"
        const val ACTION_BACK_10 = "com.ixrolix.atvremote.BACK_10"
        const val ACTION_PLAY_PAUSE = "com.ixrolix.atvremote.PLAY_PAUSE"
        const val ACTION_TV = "com.ixrolix.atvremote.TV"
        const val ACTION_BACK = "com.ixrolix.atvremote.BACK"
        const val ACTION_MUTE = "com.ixrolix.atvremote.MUTE"

        /**
         * The request code is the action's hash, so PendingIntents for different actions stay
         * distinct. FLAG_UPDATE_CURRENT reuses an existing one for the same action, and
         * FLAG_IMMUTABLE keeps its intent unchangeable by the sender.
         */
        fun pendingBroadcast(context: Context, action: String): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                action.hashCode(),
                Intent(context, CommandReceiver::class.java).setAction(action),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
    }
}
