package com.sollaza.websis.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.sollaza.websis.R;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.model.Subject;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per stored subject of the selected semester, in the grid (mini) or list form that
 * AttendanceWidgetProvider chose, coloured from the provider's extras.
 */
public class AttendanceWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    private final int colorAccent;
    private final int textColorSecondary;
    private final int textColorTertiary;
    private final int border;
    private final int chipBackground;
    private boolean miniMode;
    private List<Subject> subjects = new ArrayList<>();

    public AttendanceWidgetFactory(Context context, Intent intent) {
        this.context = context;
        colorAccent = intent.getIntExtra("com.sollaza.websis.widget.extra.EXTRA_COLOR_ACCENT", 0);
        textColorSecondary = intent.getIntExtra("com.sollaza.websis.widget.extra.EXTRA_TEXT_COLOR_SECONDARY", 0);
        textColorTertiary = intent.getIntExtra("com.sollaza.websis.widget.extra.EXTRA_TEXT_COLOR_TERTIARY", 0);
        border = intent.getIntExtra("com.sollaza.websis.widget.extra.EXTRA_BORDER", 0);
        chipBackground = intent.getIntExtra("com.sollaza.websis.extra.EXTRA_CHIP_BACKGROUND", 0);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        miniMode = AttendanceWidgetProvider.miniMode;
        List<Subject> stored = FileUtility.loadAttendance(context);
        subjects = stored != null ? stored : new ArrayList<Subject>();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return subjects.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Subject subject = subjects.get(position);
        RemoteViews views = new RemoteViews(context.getPackageName(), miniMode ? R.layout.widget_item_mini : R.layout.widget_item_list);
        views.setInt(R.id.widget_item, "setBackgroundResource", border);
        views.setTextViewText(R.id.widget_item_title, miniMode ? subject.getSubjectName() : subject.getSubjectCode());
        views.setTextColor(R.id.widget_item_title, textColorTertiary);
        if (!miniMode) {
            views.setTextViewText(R.id.widget_item_subtitle, subject.getSubjectName() + "  " + subject.getAttendedClasses() + "/" + subject.getTotalClasses());
            views.setTextColor(R.id.widget_item_subtitle, textColorSecondary);
        }
        views.setTextViewText(R.id.widget_item_value, subject.getPercentage() + "%");
        views.setTextColor(R.id.widget_item_value, colorAccent);
        views.setInt(R.id.widget_item_value, "setBackgroundResource", chipBackground);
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
