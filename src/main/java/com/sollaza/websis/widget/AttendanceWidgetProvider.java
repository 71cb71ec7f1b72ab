/*
 * Builds and refreshes the attendance home-screen widget. Two paths lead to updateWidget: the
 * system's periodic update through onUpdate, and a tap on the widget's refresh button, which sends
 * an UPDATE_WIDGET broadcast that onReceive handles. updateWidget reads the theme and mini-mode
 * preferences and resolves a palette. It packs that palette into the intent that binds
 * AttendanceWidgetService to the collection view, wires the refresh and title taps, asks for the
 * collection data to reload, and pushes the finished RemoteViews. The static miniMode flag is
 * overwritten on every updateWidget call, so it holds the preference as last read.
 */
package com.sollaza.websis.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.sollaza.websis.R;
import com.sollaza.websis.activities.MainActivity;
import com.sollaza.websis.data.ThemeColors;

public class AttendanceWidgetProvider extends AppWidgetProvider {

    /**
     * True selects the grid collection and false the list collection. It is reset from the
     * mini-mode preference at the start of every updateWidget call and stays false until the first
     * call. Because it is static, every instance of this widget shares one value.
     */
    public static boolean miniMode = false;

    /**
     * There is nothing to set up when the first instance is placed, nor anything to tear down in
     * onDisabled when the last one is removed.
     */
    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Only the refresh action built in updateWidget is handled here. Every broadcast,
        // including the system's own widget updates, still goes on to super.onReceive, which
        // dispatches those to onUpdate.
        if (intent.getAction().equals("com.sollaza.websis.action.UPDATE_WIDGET")) {
            // The refresh intent carries the id of the widget whose button was tapped. If that
            // extra is absent, INVALID_APPWIDGET_ID is passed on unchanged.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            updateWidget(context, appWidgetManager, appWidgetId, true);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Rebuilds each listed instance in turn, passing true so that its collection is also told
        // to reload. An empty array does nothing.
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateWidget(context, appWidgetManager, appWidgetId, true);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Rebuilds one widget instance. When manualUpdate is true, the collection's factory is told
     * its data changed before the new views are pushed. Both callers here pass true.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId, boolean manualUpdate) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored value is compared with the three literals below. Any other string, including
        // a default that matches none of them, goes to the default branch.
        String theme = prefs.getString(context.getString(R.string.key_theme),
                context.getString(R.string.theme_light));
        miniMode = prefs.getBoolean(context.getString(R.string.key_mini_mode),
                false);
        int colorPrimary;
        int colorAccent;
        int windowBackground;
        int textColorSecondary;
        int textColorTertiary;
        int chipBackground;
        int border;

        // Each branch must assign all seven locals, because Java's definite-assignment rule
        // forbids reading them afterwards otherwise. border and chipBackground hold drawable
        // resource ids, not colors; the others hold resolved ARGB ints.
        switch (theme) {
            case "Light":
                colorPrimary = ContextCompat.getColor(context, R.color.blue_700);
                colorAccent = ContextCompat.getColor(context, R.color.amber_500);
                windowBackground = ContextCompat.getColor(context, R.color.white);
                // This color is parsed at run time from a literal ARGB string rather than read
                // from a color resource.
                textColorSecondary = Color.parseColor("#8A000000");
                textColorTertiary = ContextCompat.getColor(context, R.color.grey_900);
                border = R.drawable.border_light_theme;
                chipBackground = R.drawable.chip_light_theme;
                break;

            case "Dark":
                colorPrimary = ContextCompat.getColor(context, R.color.blue_700);
                colorAccent = ContextCompat.getColor(context, R.color.yellow_500);
                windowBackground = ContextCompat.getColor(context, R.color.blue_grey_900);
                textColorSecondary = Color.parseColor("#B3FFFFFF");
                textColorTertiary = ContextCompat.getColor(context, R.color.white);
                border = R.drawable.border_dark_theme;
                chipBackground = R.drawable.chip_dark_theme;
                break;

            case "Black":
                colorPrimary = ContextCompat.getColor(context, R.color.black);
                colorAccent = ContextCompat.getColor(context, R.color.blue_500);
                windowBackground = ContextCompat.getColor(context, R.color.grey_900);
                textColorSecondary = Color.parseColor("#B3FFFFFF");
                textColorTertiary = ContextCompat.getColor(context, R.color.white);
                border = R.drawable.border_black_theme;
                chipBackground = R.drawable.chip_black_theme;
                break;

            default:
                // The boolean from ThemeColors.isTertiaryTextGrey900 picks either the same palette
                // as "Light" or the same palette as "Black".
                if (ThemeColors.isTertiaryTextGrey900(context)) {
                    colorPrimary = ContextCompat.getColor(context, R.color.blue_700);
                    colorAccent = ContextCompat.getColor(context, R.color.amber_500);
                    windowBackground = ContextCompat.getColor(context, R.color.white);
                    textColorSecondary = Color.parseColor("#8A000000");
                    textColorTertiary = ContextCompat.getColor(context, R.color.grey_900);
                    border = R.drawable.border_light_theme;
                    chipBackground = R.drawable.chip_light_theme;
                } else {
                    colorPrimary = ContextCompat.getColor(context, R.color.black);
                    colorAccent = ContextCompat.getColor(context, R.color.blue_500);
                    windowBackground = ContextCompat.getColor(context, R.color.grey_900);
                    textColorSecondary = Color.parseColor("#B3FFFFFF");
                    textColorTertiary = ContextCompat.getColor(context, R.color.white);
                    border = R.drawable.border_black_theme;
                    chipBackground = R.drawable.chip_black_theme;
                }
                break;
        }

        // Every palette value reaches the factory only as an extra on this intent, so the factory
        // renders its rows with the theme chosen here.
        Intent intent = new Intent(context, AttendanceWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.sollaza.websis.widget.extra.EXTRA_COLOR_PRIMARY", colorPrimary);
        intent.putExtra("com.sollaza.websis.widget.extra.EXTRA_COLOR_ACCENT", colorAccent);
        intent.putExtra("com.sollaza.websis.widget.extra.EXTRA_WINDOW_BACKGROUND", windowBackground);
        intent.putExtra("com.sollaza.websis.widget.extra.EXTRA_TEXT_COLOR_SECONDARY", textColorSecondary);
        intent.putExtra("com.sollaza.websis.widget.extra.EXTRA_TEXT_COLOR_TERTIARY", textColorTertiary);
        intent.putExtra("com.sollaza.websis.widget.extra.EXTRA_BORDER", border);
        // This key lacks the ".widget" segment that the other extra keys carry, so the factory has
        // to read it with this exact string.
        intent.putExtra("com.sollaza.websis.extra.EXTRA_CHIP_BACKGROUND", chipBackground);
        // Intent.filterEquals ignores extras, so intents for different widget ids or palettes
        // would otherwise compare equal and the system could reuse one bound factory for all of
        // them. Copying the whole intent, extras included, into its data URI makes them unequal.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_attendance);
        // The adapter, the visibility changes and the empty view all target the collection chosen
        // by miniMode. For example, with miniMode true, grid_view gets the adapter and becomes
        // visible while list_view is hidden. Both views must therefore exist in widget_attendance.
        views.setRemoteAdapter(miniMode ? R.id.grid_view : R.id.list_view, intent);
        views.setViewVisibility(miniMode ? R.id.list_view : R.id.grid_view, View.GONE);
        views.setViewVisibility(miniMode ? R.id.grid_view : R.id.list_view, View.VISIBLE);
        // While the active collection's adapter reports no items, empty_view is shown in its
        // place.
        views.setEmptyView(miniMode ? R.id.grid_view : R.id.list_view, R.id.empty_view);
        views.setInt(R.id.widget_header, "setBackgroundColor", colorPrimary);

        // The intent explicitly targets this provider, so the UPDATE_WIDGET action, which the
        // other providers share, reaches only this class and arrives in onReceive above.
        Intent refreshIntent = new Intent(context, AttendanceWidgetProvider.class);
        refreshIntent.setAction("com.sollaza.websis.action.UPDATE_WIDGET");
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Every instance uses request code 0, so this per-widget data URI is what keeps one
        // PendingIntent per widget id. FLAG_UPDATE_CURRENT then replaces the extras of a matching
        // PendingIntent that already exists.
        refreshIntent.setData(Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0,
                refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_refresh, refreshPendingIntent);

        // Tapping the title opens MainActivity with the attendance action. FLAG_ACTIVITY_NEW_TASK
        // is needed because the launch comes from outside an activity.
        Intent clickIntent = new Intent(context, MainActivity.class);
        clickIntent.setAction("com.sollaza.websis.action.ATTENDANCE");
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent clickPendingIntent = PendingIntent.getActivity(context, 0,
                clickIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_title, clickPendingIntent);

        if (manualUpdate) {
            // This notifies the same view id that received the adapter, so the factory reloads the
            // collection that is actually visible.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, miniMode ? R.id.grid_view : R.id.list_view);
        }
        // The whole layout of this instance is replaced with these views; nothing set by an
        // earlier RemoteViews carries over.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
