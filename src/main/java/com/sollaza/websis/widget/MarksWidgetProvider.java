/*
 * Builds and refreshes the marks home-screen widget. The system's onUpdate and the refresh
 * button's UPDATE_WIDGET broadcast both call updateWidget. updateWidget resolves five theme colors
 * from preferences and hands them to MarksWidgetService through the adapter intent. It chooses the
 * grid or list collection from the mini-mode preference, wires the refresh and title taps, asks
 * the collection to reload, and applies the views. The static miniMode flag is shared by all
 * instances and rewritten on every updateWidget call.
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

public class MarksWidgetProvider extends AppWidgetProvider {

    /**
     * True means the grid collection is used and false means the list collection. It is re-read
     * from preferences on each updateWidget call and is false until the first one.
     */
    public static boolean miniMode = false;

    /**
     * Adding the first instance or, in onDisabled, removing the last needs no extra handling.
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
        // Only this provider's refresh action is processed here; super.onReceive still handles
        // system updates by calling onUpdate.
        if (intent.getAction().equals("com.sollaza.websis.action.UPDATE_WIDGET")) {
            // The tapped widget's id is taken from the refresh intent. If the extra is missing,
            // INVALID_APPWIDGET_ID is used.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            updateWidget(context, appWidgetManager, appWidgetId, true);

        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Updates every id supplied by the system, also forcing a collection reload for each.
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateWidget(context, appWidgetManager, appWidgetId, true);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Rebuilds one marks widget instance. With manualUpdate true, which both callers pass, the
     * collection data is marked changed before the views are applied.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId, boolean manualUpdate) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String theme = prefs.getString(context.getString(R.string.key_theme),
                context.getString(R.string.theme_light));
        miniMode = prefs.getBoolean(context.getString(R.string.key_mini_mode),
                false);
        int colorPrimary;
        int colorAccent;
        int windowBackground;
        int textColorSecondary;
        int textColorTertiary;

        // All five locals must be set on every path for the later reads to compile. Unlike the
        // other widgets, this one sends no border or chip drawable, only color ints.
        switch (theme) {
            case "Light":
                colorPrimary = ContextCompat.getColor(context, R.color.blue_700);
                colorAccent = ContextCompat.getColor(context, R.color.amber_500);
                windowBackground = ContextCompat.getColor(context, R.color.white);
                // This color is parsed from a literal ARGB string rather than a color resource.
                textColorSecondary = Color.parseColor("#8A000000");
                textColorTertiary = ContextCompat.getColor(context, R.color.grey_900);
                break;

            case "Dark":
                colorPrimary = ContextCompat.getColor(context, R.color.blue_700);
                colorAccent = ContextCompat.getColor(context, R.color.yellow_500);
                windowBackground = ContextCompat.getColor(context, R.color.blue_grey_900);
                textColorSecondary = Color.parseColor("#B3FFFFFF");
                textColorTertiary = ContextCompat.getColor(context, R.color.white);
                break;

            case "Black":
                colorPrimary = ContextCompat.getColor(context, R.color.black);
                colorAccent = ContextCompat.getColor(context, R.color.blue_500);
                windowBackground = ContextCompat.getColor(context, R.color.grey_900);
                textColorSecondary = Color.parseColor("#B3FFFFFF");
                textColorTertiary = ContextCompat.getColor(context, R.color.white);
                break;

            default:
                // For an unrecognised theme, ThemeColors.isTertiaryTextGrey900 decides between the
                // "Light" colors and the "Black" colors.
                if (ThemeColors.isTertiaryTextGrey900(context)) {
                    colorPrimary = ContextCompat.getColor(context, R.color.blue_700);
                    colorAccent = ContextCompat.getColor(context, R.color.amber_500);
                    windowBackground = ContextCompat.getColor(context, R.color.white);
                    textColorSecondary = Color.parseColor("#8A000000");
                    textColorTertiary = ContextCompat.getColor(context, R.color.grey_900);
                } else {
                    colorPrimary = ContextCompat.getColor(context, R.color.black);
                    colorAccent = ContextCompat.getColor(context, R.color.blue_500);
                    windowBackground = ContextCompat.getColor(context, R.color.grey_900);
                    textColorSecondary = Color.parseColor("#B3FFFFFF");
                    textColorTertiary = ContextCompat.getColor(context, R.color.white);
                }
                break;
        }

        Intent intent = new Intent(context, MarksWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.sollaza.websis.widget.extra.EXTRA_COLOR_PRIMARY", colorPrimary);
        intent.putExtra("com.sollaza.websis.widget.extra.EXTRA_COLOR_ACCENT", colorAccent);
        intent.putExtra("com.sollaza.websis.widget.extra.EXTRA_WINDOW_BACKGROUND", windowBackground);
        intent.putExtra("com.sollaza.websis.widget.extra.EXTRA_TEXT_COLOR_SECONDARY", textColorSecondary);
        intent.putExtra("com.sollaza.websis.widget.extra.EXTRA_TEXT_COLOR_TERTIARY", textColorTertiary);
        // Because extras do not count in Intent.filterEquals, the full intent is written into its
        // data URI so that each widget id and palette gets a distinct binding.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_marks);
        // The adapter, visibility and empty view all follow miniMode. When miniMode is true,
        // grid_view is bound and shown and list_view is hidden, and the reverse holds when it is
        // false.
        views.setRemoteAdapter((miniMode ? R.id.grid_view : R.id.list_view), intent);
        views.setViewVisibility(miniMode ? R.id.list_view : R.id.grid_view, View.GONE);
        views.setViewVisibility(miniMode ? R.id.grid_view : R.id.list_view, View.VISIBLE);
        // empty_view replaces the active collection while that collection has no items.
        views.setEmptyView(miniMode ? R.id.grid_view : R.id.list_view, R.id.empty_view);
        views.setInt(R.id.widget_header, "setBackgroundColor", colorPrimary);

        // Targets this provider class directly, so the shared UPDATE_WIDGET action is delivered
        // only to MarksWidgetProvider.
        Intent refreshIntent = new Intent(context, MarksWidgetProvider.class);
        refreshIntent.setAction("com.sollaza.websis.action.UPDATE_WIDGET");
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // All instances use request code 0, so the per-widget data URI keeps their refresh
        // PendingIntents apart. FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
        refreshIntent.setData(Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0,
                refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_refresh, refreshPendingIntent);

        // Tapping the title launches MainActivity with the marks action. FLAG_ACTIVITY_NEW_TASK is
        // needed for a start from outside an activity.
        Intent clickIntent = new Intent(context, MainActivity.class);
        clickIntent.setAction("com.sollaza.websis.action.MARKS");
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent clickPendingIntent = PendingIntent.getActivity(context, 0,
                clickIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_title, clickPendingIntent);

        if (manualUpdate) {
            // This resolves to the same view id that received the adapter, so the reload reaches
            // the visible collection.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, (!miniMode ? R.id.list_view : R.id.grid_view));
        }
        // The instance's layout is replaced with these views.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
