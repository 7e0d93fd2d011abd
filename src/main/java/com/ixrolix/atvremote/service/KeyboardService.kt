/*
 * Runs as a foreground service that marks the shared RemoteSession as retained and turns its state
 * flow into two notifications. onCreate initializes the session and creates the channels. It must
 * call startForeground with an initial status notification before it starts collecting state on
 * the main thread. Each state emission reposts the ongoing status notification only when its text
 * changes, and posts or cancels the keyboard prompt only when textInputActive flips. The prompt's
 * inline reply reaches ReplyReceiver as an ACTION_REPLY broadcast carrying KEY_TEXT. onDestroy
 * clears the retained flag, stops collection and removes the prompt.
 */
package com.ixrolix.atvremote.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import com.ixrolix.atvremote.MainActivity
import com.ixrolix.atvremote.R
import com.ixrolix.atvremote.session.Phase
import com.ixrolix.atvremote.session.RemoteSession
import com.ixrolix.atvremote.session.RemoteUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Keeps the remote session retained in the background, shows a status
 * notification with quick control actions, and posts the keyboard
 * notification while the Apple TV has a text field selected.
 */
class KeyboardService : Service() {

    /**
     * The Main dispatcher confines onState to the main thread, so the two fields below are only
     * touched from that one collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds the previous textInputActive value, so the prompt is posted only on a false-to-true
     * change and not on every emission.
     */
    private var lastTextActive = false
    /**
     * Starts as null, so the first emission always reposts the status notification, even when its
     * text matches the initial one.
     */
    private var lastConnText: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        RemoteSession.init(application)
        RemoteSession.serviceRetained = true
        createChannels()

        val initial = connectionNotification("Waiting for Apple TV…")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // start() uses startForegroundService, so startForeground has to be called promptly in
            // onCreate. On Q and later, the connected-device type is declared as well.
            startForeground(ID_FGS, initial, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(ID_FGS, initial)
        }

        // The collector lives until scope.cancel() in onDestroy.
        scope.launch { RemoteSession.state.collect { onState(it) } }
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed. onCreate then runs
     * again, calling init and restarting collection.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        RemoteSession.serviceRetained = false
        scope.cancel()
        NotificationManagerCompat.from(this).cancel(ID_KEYBOARD)
        super.onDestroy()
    }

    private fun onState(st: RemoteUiState) {
        // Keep the status notification reflecting live connection state.
        val conn = when (st.phase) {
            Phase.Connected -> "Connected to ${st.activeName ?: "Apple TV"}"
            Phase.Connecting -> "Connecting to ${st.activeName ?: "Apple TV"}…"
            else -> "Waiting for ${st.activeName ?: "Apple TV"}…"
        }
        // Emissions that change only other fields leave the status notification untouched.
        if (conn != lastConnText) {
            lastConnText = conn
            notifySafely(ID_FGS, connectionNotification(conn))
        }

        // With emissions false, true, true, false, the prompt is posted once on the second and
        // cancelled on the fourth. If the user dismisses it while the value stays true, it is not
        // posted again until the value goes false and then true.
        if (st.textInputActive && !lastTextActive) {
            notifySafely(ID_KEYBOARD, keyboardNotification(st.activeName ?: "Apple TV"))
        } else if (!st.textInputActive && lastTextActive) {
            NotificationManagerCompat.from(this).cancel(ID_KEYBOARD)
        }
        // This is updated after both branches, so the next emission compares against this one.
        lastTextActive = st.textInputActive
    }

    /**
     * The tap opens the app without the keyboard. The three actions send playback commands as
     * broadcasts through CommandReceiver.
     */
    private fun connectionNotification(text: String): Notification =
        NotificationCompat.Builder(this, CH_CONNECTION)
            .setSmallIcon(R.drawable.ic_stat_remote)
            .setContentTitle("Apple TV Remote")
            .setContentText(text)
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(openAppIntent(keyboard = false))
            .addAction(R.drawable.ic_stat_remote, "-10s",
                CommandReceiver.pendingBroadcast(this, CommandReceiver.ACTION_BACK_10))
            .addAction(R.drawable.ic_stat_remote, "Play/Pause",
                CommandReceiver.pendingBroadcast(this, CommandReceiver.ACTION_PLAY_PAUSE))
            .addAction(R.drawable.ic_stat_remote, "+10s",
                CommandReceiver.pendingBroadcast(this, CommandReceiver.ACTION_SKIP_10))
            .build()

    private fun keyboardNotification(deviceName: String): Notification {
        val remoteInput = RemoteInput.Builder(KEY_TEXT).setLabel("Type on Apple TV").build()
        val replyIntent = Intent(this, ReplyReceiver::class.java).setAction(ACTION_REPLY)
        // FLAG_MUTABLE lets the system add the RemoteInput results to this intent. Request code 0
        // with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every post.
        val replyPI = PendingIntent.getBroadcast(
            this, 0, replyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        val replyAction = NotificationCompat.Action.Builder(
            R.drawable.ic_stat_remote, "Type", replyPI
        ).addRemoteInput(remoteInput).setAllowGeneratedReplies(false).build()

        return NotificationCompat.Builder(this, CH_KEYBOARD)
            .setSmallIcon(R.drawable.ic_stat_remote)
            .setContentTitle("Apple TV Keyboard")
            .setContentText("A text field is selected on “$deviceName”.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .addAction(replyAction)
            .setContentIntent(openAppIntent(keyboard = true))
            .setAutoCancel(true)
            .build()
    }

    private fun openAppIntent(keyboard: Boolean): PendingIntent {
        val open = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(MainActivity.EXTRA_OPEN_KEYBOARD, keyboard)
        // The two intents differ only in an extra, which does not count when matching
        // PendingIntents. Separate request codes 1 and 2 keep them apart, so FLAG_UPDATE_CURRENT
        // on one cannot overwrite the other's extra.
        return PendingIntent.getActivity(
            this, if (keyboard) 1 else 2, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Posts a notification, ignoring any failure (e.g. a missing notification permission). */
    private fun notifySafely(id: Int, n: Notification) {
        runCatching { NotificationManagerCompat.from(this).notify(id, n) }
    }

    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH_CONNECTION, "Connection",
                NotificationManager.IMPORTANCE_MIN).apply { setShowBadge(false) }
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_KEYBOARD, "Apple TV Keyboard",
                NotificationManager.IMPORTANCE_HIGH)
        )
    }

    companion object {
        /**
         * ReplyReceiver checks this action and reads KEY_TEXT, so both values must match on each
         * side.
         */
        const val ACTION_REPLY = "com.ixrolix.atvremote.REPLY"
        const val KEY_TEXT = "atv_text"
        const val CH_CONNECTION = "connection"
        const val CH_KEYBOARD = "keyboard"
        const val ID_FGS = 10
        /**
         * ReplyReceiver posts its confirmation under this same id, which replaces the prompt.
         */
        const val ID_KEYBOARD = 11

        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context, Intent(context, KeyboardService::class.java)
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, KeyboardService::class.java))
        }
    }
}
