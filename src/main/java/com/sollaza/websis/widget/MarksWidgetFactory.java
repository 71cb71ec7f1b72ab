package com.sollaza.websis.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.sollaza.websis.R;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.model.Mark;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per stored mark of the selected semester, in the grid (mini) or list form that
 * MarksWidgetProvider chose, coloured from the provider's extras.
 */
public class MarksWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    private final int colorAccent;
    private final int windowBackground;
    private final int textColorSecondary;
    private final int textColorTertiary;
    private boolean miniMode;
    private List<Mark> marks = new ArrayList<>();

    public MarksWidgetFactory(Context context, Intent intent) {
        this.context = context;
        colorAccent = intent.getIntExtra("com.sollaza.websis.widget.extra.EXTRA_COLOR_ACCENT", 0);
        windowBackground = intent.getIntExtra("com.sollaza.websis.widget.extra.EXTRA_WINDOW_BACKGROUND", 0);
        textColorSecondary = intent.getIntExtra("com.sollaza.websis.widget.extra.EXTRA_TEXT_COLOR_SECONDARY", 0);
        textColorTertiary = intent.getIntExtra("com.sollaza.websis.widget.extra.EXTRA_TEXT_COLOR_TERTIARY", 0);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        miniMode = MarksWidgetProvider.miniMode;
        List<Mark> stored = FileUtility.loadMarks(context);
        marks = stored != null ? stored : new ArrayList<Mark>();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return marks.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Mark mark = marks.get(position);
        RemoteViews views = new RemoteViews(context.getPackageName(), miniMode ? R.layout.widget_item_mini : R.layout.widget_item_list);
        views.setInt(R.id.widget_item, "setBackgroundColor", windowBackground);
        views.setTextViewText(R.id.widget_item_title, miniMode ? mark.getSubjectCode() : mark.getSubjectName());
        views.setTextColor(R.id.widget_item_title, textColorTertiary);
        if (!miniMode) {
            views.setTextViewText(R.id.widget_item_subtitle, mark.getSubjectCode() + "  " + mark.getPercentage() + "%");
            views.setTextColor(R.id.widget_item_subtitle, textColorSecondary);
        }
        views.setTextViewText(R.id.widget_item_value, mark.getTotal());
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
