package me.brinelin.calisteniapp.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

/** What the widget code reaches from a Context: the app and its AppWidgetManager. */
class WidgetsEntryPoint(val context: Context, val appWidgetManager: AppWidgetManager)

fun Context.widgetsEntryPoint() = WidgetsEntryPoint(this, AppWidgetManager.getInstance(this))

/** Asks each of the app's calendar widget providers to update the widgets it has placed. */
fun refreshCalendarWidgets(entryPoint: WidgetsEntryPoint) {
    val context = entryPoint.context
    for (info in entryPoint.appWidgetManager.installedProviders) {
        if (info.provider.packageName != context.packageName) continue
        val ids = entryPoint.appWidgetManager.getAppWidgetIds(info.provider)
        if (ids.isEmpty()) continue
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        )
    }
}
