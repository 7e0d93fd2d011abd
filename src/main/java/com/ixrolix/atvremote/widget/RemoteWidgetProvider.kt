/*
 * Builds the home-screen widget's views on each update. The root opens MainActivity, and four
 * buttons each send a broadcast to CommandReceiver carrying one action constant. One RemoteViews
 * object is built per update and pushed to every widget id, so all placed copies look and act
 * alike.
 */
package com.ixrolix.atvremote.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.ixrolix.atvremote.MainActivity
import com.ixrolix.atvremote.R
import com.ixrolix.atvremote.service.CommandReceiver

/** Home-screen widget: Back, Mute, Play/Pause and TV buttons; the rest of it opens the app. */
class RemoteWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val views = RemoteViews(context.packageName, R.layout.widget_remote).apply {
            // Request code 0 and no extras give a single shared PendingIntent for the root.
            // FLAG_IMMUTABLE is needed because newer Android refuses PendingIntents created
            // without a mutability flag.
            setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            // Each button's PendingIntent comes from CommandReceiver.pendingBroadcast, so the
            // command is handled without opening any activity.
            setOnClickPendingIntent(R.id.widget_back, CommandReceiver.pendingBroadcast(context, CommandReceiver.ACTION_BACK))
            setOnClickPendingIntent(R.id.widget_mute, CommandReceiver.pendingBroadcast(context, CommandReceiver.ACTION_MUTE))
            setOnClickPendingIntent(R.id.widget_play, CommandReceiver.pendingBroadcast(context, CommandReceiver.ACTION_PLAY_PAUSE))
            setOnClickPendingIntent(R.id.widget_tv, CommandReceiver.pendingBroadcast(context, CommandReceiver.ACTION_TV))
        }
        // Applies the same views to all ids in a single call rather than one call per widget.
        manager.updateAppWidget(ids, views)
    }
}
