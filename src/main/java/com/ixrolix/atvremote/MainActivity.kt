package com.ixrolix.atvremote

import android.Manifest
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.ixrolix.atvremote.companion.HidCommand
import com.ixrolix.atvremote.data.RemoteRepository
import com.ixrolix.atvremote.service.KeyboardService
import com.ixrolix.atvremote.session.Phase
import com.ixrolix.atvremote.session.RemoteSession
import com.ixrolix.atvremote.tile.RemoteTileService
import com.ixrolix.atvremote.ui.RemoteViewModel
import com.ixrolix.atvremote.ui.theme.ATVRemoteTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * viewModels keeps the same instance across configuration changes.
     */
    private val remoteViewModel: RemoteViewModel by viewModels()

    // Set by intents to request the keyboard panel open or the app picker show;
    // consumed by the Compose layer.
    private val openKeyboardRequest = mutableStateOf(false)
    private val openAppsRequest = mutableStateOf(false)

    // Asks for notification permission only when the user switches the keyboard
    // notification ON.
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) enableKeyboardNotifications()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Handled before setContent so the first composition already sees any open request. A
        // recreated activity (after rotation, say) has handled its intent already.
        if (savedInstanceState == null) handleIntent(intent)
        setContent {
            ATVRemoteTheme {
                RemoteApp(
                    viewModel = remoteViewModel,
                    openKeyboardRequest = openKeyboardRequest.value,
                    onKeyboardRequestConsumed = { openKeyboardRequest.value = false },
                    openAppsRequest = openAppsRequest.value,
                    onAppsRequestConsumed = { openAppsRequest.value = false },
                    onKbNotificationsToggled = ::onKbNotificationsToggled,
                )
            }
        }
        // Offer to add the Quick Settings tile once (Android 13+); the persisted
        // flag keeps it from repeating on later launches.
        lifecycleScope.launch {
            val repo = RemoteRepository(applicationContext)
            // Re-raise the keyboard notification on every launch while the user
            // keeps it enabled.
            if (repo.kbNotifications()) KeyboardService.start(this@MainActivity)
            promptAddTileOnce(repo)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // A missing extra reads as false and a null intent is skipped, so a plain launch opens
        // nothing.
        if (intent?.getBooleanExtra(EXTRA_OPEN_KEYBOARD, false) == true) {
            openKeyboardRequest.value = true
        }
        if (intent?.getBooleanExtra(EXTRA_OPEN_APPS, false) == true) {
            openAppsRequest.value = true
        }
        // Launch a specific app on the TV once the connection is up.
        intent?.getStringExtra(EXTRA_LAUNCH_APP)?.let { id ->
            RemoteSession.init(application)
            RemoteSession.launchWhenReady(id)
        }
        // A shared video: cast it to the TV.
        if (intent?.action == Intent.ACTION_SEND && intent.type?.startsWith("video/") == true) {
            val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            // A share without a stream URI is ignored.
            if (uri != null) {
                RemoteSession.init(application)
                RemoteSession.castLocalMedia(uri)
            }
        }
    }

    private fun onKbNotificationsToggled(enabled: Boolean) {
        // Turning notifications off needs no permission, so it applies at once.
        if (!enabled) {
            RemoteSession.setKbNotifications(false)
            KeyboardService.stop(this)
            return
        }
        // POST_NOTIFICATIONS is a runtime permission on Android 13+; below that the
        // notification posts without any prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Enabling waits for the permission callback; if it is denied, the preference is not
            // set and the service is not started.
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            enableKeyboardNotifications()
        }
    }

    private fun enableKeyboardNotifications() {
        RemoteSession.setKbNotifications(true)
        KeyboardService.start(this)
    }

    private suspend fun promptAddTileOnce(repo: RemoteRepository) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (repo.tilePrompted()) return
        // The flag is stored before the request is made, so a dismissed prompt, a missing service
        // or a failed request never leads to another prompt.
        repo.setTilePrompted()
        val sbm = getSystemService(StatusBarManager::class.java) ?: return
        // runCatching keeps a failing request from escaping into the launch coroutine.
        runCatching {
            sbm.requestAddTileService(
                ComponentName(this, RemoteTileService::class.java),
                "Apple TV Remote",
                Icon.createWithResource(
                    this, R.drawable.ic_stat_remote),
                mainExecutor,
            ) { /* user's answer is not needed */ }
        }
    }

    // The phone's hardware volume keys drive the TV as press-and-hold; they are
    // consumed only when a session is connected, so volume works normally otherwise.
    private fun volumeCommand(keyCode: Int): HidCommand? = when (keyCode) {
        KeyEvent.KEYCODE_VOLUME_UP -> HidCommand.VolumeUp
        KeyEvent.KEYCODE_VOLUME_DOWN -> HidCommand.VolumeDown
        else -> null
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val command = volumeCommand(keyCode)
        // The phase is checked on every event, so volume falls through to the phone while no
        // session is connected.
        if (command != null && remoteViewModel.state.value.phase == Phase.Connected) {
            // Only the first down event starts the hold; auto-repeat events while the key stays
            // pressed are still consumed but send nothing more, so the TV sees one long press
            // until the key is released.
            if (event.repeatCount == 0) remoteViewModel.holdDown(command)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val command = volumeCommand(keyCode)
        if (command != null && remoteViewModel.state.value.phase == Phase.Connected) {
            remoteViewModel.holdUp(command)
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Intent extra keys read by handleIntent.
     */
    companion object {
        const val EXTRA_OPEN_KEYBOARD = "open_keyboard"
        const val EXTRA_OPEN_APPS = "open_apps"
        const val EXTRA_LAUNCH_APP = "atv_launch"
    }
}
