/*
 * Exercises the app's quick settings tile and home screen widget outside the Compose UI. The tile
 * test binds RemoteTileService to a hand-built IQSService host that records the PendingIntent the
 * tile asks it to start. It then fires that intent and checks that MainActivity is launched. The
 * widget test inflates the widget through Robolectric's AppWidgetManager shadow and clicks its
 * views. It checks that the TV receives each button as one down event and one up event.
 */
package com.ixrolix.atvremote

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.service.quicksettings.IQSService
import android.view.View
import com.ixrolix.atvremote.TestTv.app
import com.ixrolix.atvremote.TestTv.tv
import com.ixrolix.atvremote.TestTv.waitFor
import com.ixrolix.atvremote.companion.HidCommand
import com.ixrolix.atvremote.stubs.AppleTvStandIn.Button
import com.ixrolix.atvremote.tile.RemoteTileService
import com.ixrolix.atvremote.widget.RemoteWidgetProvider
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TileWidgetTest {
    @Test fun tileClickOpensTheRemote() {
        // The shade's tile host, bound as the system binds it; it starts what the tile hands it.
        val opened = mutableListOf<PendingIntent>()
        // A dynamic proxy implements every IQSService method as a no-op returning null, except
        // that startActivity also records its PendingIntent argument.
        val host = Proxy.newProxyInstance(IQSService::class.java.classLoader, arrayOf(IQSService::class.java)) { _, m, a ->
            if (m.name == "startActivity") opened += a[1] as PendingIntent
            null
        }
        // attachInterface makes queryLocalInterface return the proxy, so the service gets it
        // directly with no IPC.
        val binder = Binder().apply { attachInterface(host as IQSService, "android.service.quicksettings.IQSService") }
        // The binder is handed over in the bind intent under the service extra.
        val bind = Intent().putExtras(Bundle().apply { putBinder("service", binder) })
        // Creating and binding the service lets it pick up the host before onClick asks that host
        // to start an activity.
        Robolectric.buildService(RemoteTileService::class.java, bind).create().bind().get().onClick()
        // single() fails unless the click handed over exactly one PendingIntent; sending it queues
        // the launch, which the idle call then delivers.
        opened.single().send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun widgetButtonsReachTheTv() {
        TestTv.connect()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val view = widgets.getViewFor(widgets.createWidget(RemoteWidgetProvider::class.java, R.layout.widget_remote))
        // Clears the record, clicks the view, and expects exactly a down and then an up for
        // [command], with nothing else.
        fun press(id: Int, command: HidCommand) {
            tv.buttons.clear()
            view.findViewById<View>(id).performClick()
            waitFor("$command") { tv.buttons.size >= 2 }
            assertEquals(listOf(Button(command, true), Button(command, false)), tv.buttons.toList())
        }
        press(R.id.widget_back, HidCommand.Menu)
        press(R.id.widget_play, HidCommand.PlayPause)
        press(R.id.widget_tv, HidCommand.Home)
        view.findViewById<View>(R.id.widget_mute).performClick()
        // Mute is checked through the TV's volume, which must drop to zero.
        waitFor("mute") { tv.volume == 0.0 }
    }
}
