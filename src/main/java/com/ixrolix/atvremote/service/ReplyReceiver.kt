package com.ixrolix.atvremote.service

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.ixrolix.atvremote.R
import com.ixrolix.atvremote.session.RemoteSession

/**
 * Handles the "Type" inline-reply action from the keyboard notification and
 * pushes the typed text to the Apple TV.
 */
class ReplyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Only the inline-reply broadcast built by KeyboardService is handled.
        if (intent.action != KeyboardService.ACTION_REPLY) return
        // There are no results when the intent did not come from the reply action. A blank reply
        // still gets through.
        val input = RemoteInput.getResultsFromIntent(intent) ?: return
        val text = input.getCharSequence(KeyboardService.KEY_TEXT)?.toString() ?: return

        // The broadcast can arrive after the process starts without the service, so the session is
        // set up before flushing.
        RemoteSession.init(context.applicationContext as Application)
        RemoteSession.flushText(text)

        // Replace the keyboard prompt with a brief confirmation.
        val done = NotificationCompat.Builder(context, KeyboardService.CH_KEYBOARD)
            .setSmallIcon(R.drawable.ic_stat_remote)
            .setContentTitle("Apple TV Keyboard")
            .setContentText("Sent to Apple TV: “$text”")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setTimeoutAfter(3_000)
            .setAutoCancel(true)
            .build()
        // This replaces the prompt under the same id. It disappears after 3 seconds, and posting
        // failures are ignored.
        runCatching {
            NotificationManagerCompat.from(context).notify(KeyboardService.ID_KEYBOARD, done)
        }
    }
}
