/*
 * Builds and refreshes the GPA home-screen widget. The system's periodic onUpdate and the refresh
 * button's UPDATE_WIDGET broadcast both end in updateWidget. updateWidget reads the theme and
 * mini-mode preferences, resolves six palette values, and sends them as extras on the intent that
 * binds GpaWidgetService to the grid or list collection. It also wires the refresh and title taps,
 * triggers a data reload, and applies the views. miniMode is a static flag rewritten from
 * preferences on every updateWidget call and shared by all instances.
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

public class GpaWidgetProvider extends AppWidgetProvider {

    /**
     * Selects the grid collection when true and the list collection when false. It is refreshed
     * from the mini-mode preference on each updateWidget call and is false until then.
     */
    public static boolean miniMode = false;

    /**
     * No work is needed when the first instance is added, or in onDisabled when the last instance
     * is removed.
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
        // The refresh broadcast is handled first; super.onReceive then still routes the standard
        // widget broadcasts to onUpdate.
        if (intent.getAction().equals("com.sollaza.websis.action.UPDATE_WIDGET")) {
            // The id comes from the refresh intent built below. A missing extra yields
            // INVALID_APPWIDGET_ID, which is passed through as is.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            updateWidget(context, appWidgetManager, appWidgetId, true);

        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id in the array is rebuilt with manualUpdate true, so its list or grid is also
        // asked to reload.
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateWidget(context, appWidgetManager, appWidgetId, true);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Rebuilds one GPA widget instance. The only callers shown pass manualUpdate as true, so the
     * data-changed notice is sent before every push.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId, boolean manualUpdate) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String theme = prefs.getString(context.getString(R.string.key_theme),
                context.getString(R.string.theme_light));
        // This value must be read before any view work, since the adapter target, visibility,
        // empty view and reload notice all branch on it.
        miniMode = prefs.getBoolean(context.getString(R.string.key_mini_mode),
                false);
        int colorPrimary;
        int colorAccent;
        int windowBackground;
        int textColorSecondary;
        int textColorTertiary;
        int border;

        // The branches assign all six locals because the compiler rejects reading a local that
        // some path leaves unassigned. border is a drawable resource id; the other five are color
        // ints.
        switch (theme) {
            case "Light":
                colorPrimary = ContextCompat.getColor(context, R.color.blue_700);
                colorAccent = ContextCompat.getColor(context, R.color.amber_500);
                windowBackground = ContextCompat.getColor(context, R.color.white);
                // This color is parsed from a literal ARGB string, not looked up as a resource.
                textColorSecondary = Color.parseColor("#8A000000");
                textColorTertiary = ContextCompat.getColor(context, R.color.grey_900);
                border = R.drawable.border_light_theme;
                break;

            case "Dark":
                colorPrimary = ContextCompat.getColor(context, R.color.blue_700);
                colorAccent = ContextCompat.getColor(context, R.color.yellow_500);
                windowBackground = ContextCompat.getColor(context, R.color.blue_grey_900);
                textColorSecondary = Color.parseColor("#B3FFFFFF");
                textColorTertiary = ContextCompat.getColor(context, R.color.white);
                border = R.drawable.border_dark_theme;
                break;

            case "Black":
                colorPrimary = ContextCompat.getColor(context, R.color.black);
                colorAccent = ContextCompat.getColor(context, R.color.blue_500);
                windowBackground = ContextCompat.getColor(context, R.color.grey_900);
                textColorSecondary = Color.parseColor("#B3FFFFFF");
                textColorTertiary = ContextCompat.getColor(context, R.color.white);
                border = R.drawable.border_black_theme;
                break;

            default:
                // An unrecognised theme string falls back to either the "Light" set or the "Black"
                // set, depending on ThemeColors.isTertiaryTextGrey900.
                if (ThemeColors.isTertiaryTextGrey900(context)) {
                    colorPrimary = ContextCompat.getColor(context, R.color.blue_700);
                    colorAccent = ContextCompat.getColor(context, R.color.amber_500);
                    windowBackground = ContextCompat.getColor(context, R.color.white);
                    textColorSecondary = Color.parseColor("#8A000000");
                    textColorTertiary = ContextCompat.getColor(context, R.color.grey_900);
                    border = R.drawable.border_light_theme;
                } else {
                    colorPrimary = ContextCompat.getColor(context, R.color.black);
                    colorAccent = ContextCompat.getColor(context, R.color.blue_500);
                    windowBackground = ContextCompat.getColor(context, R.color.grey_900);
                    textColorSecondary = Color.parseColor("#B3FFFFFF");
                    textColorTertiary = ContextCompat.getColor(context, R.color.white);
                    border = R.drawable.border_black_theme;
                }
                break;
        }

        Intent intent = new Intent(context, GpaWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.sollaza.websis.widget.extra.EXTRA_COLOR_PRIMARY", colorPrimary);
        intent.putExtra("com.sollaza.websis.widget.extra.EXTRA_COLOR_ACCENT", colorAccent);
        intent.putExtra("com.sollaza.websis.widget.extra.EXTRA_WINDOW_BACKGROUND", windowBackground);
        intent.putExtra("com.sollaza.websis.widget.extra.EXTRA_TEXT_COLOR_SECONDARY", textColorSecondary);
        intent.putExtra("com.sollaza.websis.widget.extra.EXTRA_TEXT_COLOR_TERTIARY", textColorTertiary);
        intent.putExtra("com.sollaza.websis.widget.extra.EXTRA_BORDER", border);
        // Intent.filterEquals ignores extras, so without this data URI the binding intents of two
        // GPA widgets with different ids or palettes would match, and one bound factory could
        // serve both.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        // widget_gpa has to contain grid_view, list_view, empty_view, widget_header,
        // widget_refresh and widget_title, since each is addressed below.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_gpa);
        views.setRemoteAdapter((miniMode ? R.id.grid_view : R.id.list_view), intent);
        // The collection not chosen is hidden and the chosen one is shown. For example, with
        // miniMode false, grid_view becomes GONE and list_view becomes VISIBLE and holds the
        // adapter.
        views.setViewVisibility(miniMode ? R.id.list_view : R.id.grid_view, View.GONE);
        views.setViewVisibility(miniMode ? R.id.grid_view : R.id.list_view, View.VISIBLE);
        views.setEmptyView(miniMode ? R.id.grid_view : R.id.list_view, R.id.empty_view);
        views.setInt(R.id.widget_header, "setBackgroundColor", colorPrimary);

        // Addressing GpaWidgetProvider explicitly keeps this refresh tap from reaching the other
        // providers that use the same action string.
        Intent refreshIntent = new Intent(context, GpaWidgetProvider.class);
        refreshIntent.setAction("com.sollaza.websis.action.UPDATE_WIDGET");
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The request code is 0 for every instance, so distinct data is what yields a separate
        // PendingIntent for each widget. FLAG_UPDATE_CURRENT overwrites the extras of an existing
        // match.
        refreshIntent.setData(Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0,
                refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_refresh, refreshPendingIntent);

        // The title tap starts MainActivity with the GPA action. FLAG_ACTIVITY_NEW_TASK is
        // required because the start comes from a widget rather than an activity.
        Intent clickIntent = new Intent(context, MainActivity.class);
        clickIntent.setAction("com.sollaza.websis.action.GPA");
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent clickPendingIntent = PendingIntent.getActivity(context, 0,
                clickIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_title, clickPendingIntent);

        if (manualUpdate) {
            // The negated condition selects the same id as the adapter target: list_view when
            // miniMode is false and grid_view when it is true.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, (!miniMode ? R.id.list_view : R.id.grid_view));
        }
        // The pushed views replace the instance's layout entirely.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
