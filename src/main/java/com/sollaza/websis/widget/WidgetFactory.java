/*
 * Base RemoteViewsFactory behind the app widgets' collection views. Each onDataSetChanged reads
 * the provider's current form and reloads the items. getViewAt then inflates the grid or list row
 * layout, lets the subclass fill it, and applies the shared text colours. The colours come from
 * the service intent once, in the constructor.
 */
package com.sollaza.websis.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.sollaza.websis.R;

import java.util.ArrayList;
import java.util.List;

/**
 * What the widget factories share: one row per stored item, in the grid (mini) or list form that the
 * provider chose, its texts coloured from the provider's extras. A subclass says how its items are
 * loaded and what each row says.
 */
abstract class WidgetFactory<T> implements RemoteViewsService.RemoteViewsFactory {

    protected final Context context;
    private final int colorAccent;
    private final int textColorSecondary;
    private final int textColorTertiary;
    /**
     * Read only in onDataSetChanged, so rows keep the form that was read at the last refresh.
     */
    protected boolean miniMode;
    /**
     * Empty until the first onDataSetChanged, so getCount starts at 0.
     */
    private List<T> items = new ArrayList<>();

    WidgetFactory(Context context, Intent intent) {
        this.context = context;
        // A missing extra gives 0, which is a fully transparent colour.
        colorAccent = intent.getIntExtra("com.sollaza.websis.widget.extra.EXTRA_COLOR_ACCENT", 0);
        textColorSecondary = intent.getIntExtra("com.sollaza.websis.widget.extra.EXTRA_TEXT_COLOR_SECONDARY", 0);
        textColorTertiary = intent.getIntExtra("com.sollaza.websis.widget.extra.EXTRA_TEXT_COLOR_TERTIARY", 0);
    }

    /** The form the provider chose: true for the grid (mini) rows. */
    protected abstract boolean providerMiniMode();

    /** The stored items, or null when none are stored. */
    protected abstract List<T> load();

    /** Sets the row's texts (the subtitle in the list form only) and the subclass's own backgrounds. */
    protected abstract void fill(RemoteViews views, T item);

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        miniMode = providerMiniMode();
        List<T> stored = load();
        // When nothing is stored the widget shows zero rows instead of failing in getCount.
        items = stored != null ? stored : new ArrayList<T>();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews views = new RemoteViews(context.getPackageName(), miniMode ? R.layout.widget_item_mini : R.layout.widget_item_list);
        fill(views, items.get(position));
        // Set after fill, so these colours win over any text colour a subclass sets.
        views.setTextColor(R.id.widget_item_title, textColorTertiary);
        if (!miniMode) {
            views.setTextColor(R.id.widget_item_subtitle, textColorSecondary);
        }
        views.setTextColor(R.id.widget_item_value, colorAccent);
        return views;
    }

    @Override
    public RemoteViews getLoadingView() {
        // null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two row layouts, mini and list.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // The ids are positions and are not stable, because a reload can change or reorder the
        // items.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
