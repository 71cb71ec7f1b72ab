package com.sollaza.websis.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.sollaza.websis.R;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.model.Gpa;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per stored semester GPA, in the grid (mini) or list form that GpaWidgetProvider chose,
 * coloured from the provider's extras.
 */
public class GpaWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    private final int colorAccent;
    private final int textColorSecondary;
    private final int textColorTertiary;
    private final int border;
    private boolean miniMode;
    private List<Gpa> gpas = new ArrayList<>();

    public GpaWidgetFactory(Context context, Intent intent) {
        this.context = context;
        colorAccent = intent.getIntExtra("com.sollaza.websis.widget.extra.EXTRA_COLOR_ACCENT", 0);
        textColorSecondary = intent.getIntExtra("com.sollaza.websis.widget.extra.EXTRA_TEXT_COLOR_SECONDARY", 0);
        textColorTertiary = intent.getIntExtra("com.sollaza.websis.widget.extra.EXTRA_TEXT_COLOR_TERTIARY", 0);
        border = intent.getIntExtra("com.sollaza.websis.widget.extra.EXTRA_BORDER", 0);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        miniMode = GpaWidgetProvider.miniMode;
        List<Gpa> stored = FileUtility.loadGpa(context);
        gpas = stored != null ? stored : new ArrayList<Gpa>();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return gpas.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Gpa gpa = gpas.get(position);
        RemoteViews views = new RemoteViews(context.getPackageName(), miniMode ? R.layout.widget_item_mini : R.layout.widget_item_list);
        views.setInt(R.id.widget_item, "setBackgroundResource", border);
        views.setTextViewText(R.id.widget_item_title, miniMode ? gpa.getOrdinalSemester() : gpa.getOrdinalSemester() + " Semester");
        views.setTextColor(R.id.widget_item_title, textColorTertiary);
        if (!miniMode) {
            views.setTextViewText(R.id.widget_item_subtitle, gpa.getSession());
            views.setTextColor(R.id.widget_item_subtitle, textColorSecondary);
        }
        views.setTextViewText(R.id.widget_item_value, gpa.getGpa());
        views.setTextColor(R.id.widget_item_value, colorAccent);
        return views;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
