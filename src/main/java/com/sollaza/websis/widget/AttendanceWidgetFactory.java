/*
 * Attendance rows for the app widget: WidgetFactory loads the stored subjects, and this class
 * fills each row's texts and backgrounds from one subject.
 */
package com.sollaza.websis.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.sollaza.websis.R;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.model.Subject;

import java.util.List;

/**
 * One row per stored subject of the selected semester, in the grid (mini) or list form that
 * AttendanceWidgetProvider chose, coloured from the provider's extras.
 */
public class AttendanceWidgetFactory extends WidgetFactory<Subject> {

    private final int border;
    private final int chipBackground;

    public AttendanceWidgetFactory(Context context, Intent intent) {
        super(context, intent);
        // Drawable resource ids; a missing extra gives 0.
        border = intent.getIntExtra("com.sollaza.websis.widget.extra.EXTRA_BORDER", 0);
        chipBackground = intent.getIntExtra("com.sollaza.websis.extra.EXTRA_CHIP_BACKGROUND", 0);
    }

    @Override
    protected boolean providerMiniMode() {
        return AttendanceWidgetProvider.miniMode;
    }

    @Override
    protected List<Subject> load() {
        return FileUtility.loadAttendance(context);
    }

    @Override
    protected void fill(RemoteViews views, Subject subject) {
        views.setInt(R.id.widget_item, "setBackgroundResource", border);
        // The grid row names the subject, while the list row shows its code and puts the name in
        // the subtitle.
        views.setTextViewText(R.id.widget_item_title, miniMode ? subject.getSubjectName() : subject.getSubjectCode());
        if (!miniMode) {
            // The subject name, two spaces, then attended over total, so the name is followed by "
            // 18/20".
            views.setTextViewText(R.id.widget_item_subtitle, subject.getSubjectName() + "  " + subject.getAttendedClasses() + "/" + subject.getTotalClasses());
        }
        // The percentage text with % appended, so 90 gives "90%".
        views.setTextViewText(R.id.widget_item_value, subject.getPercentage() + "%");
        views.setInt(R.id.widget_item_value, "setBackgroundResource", chipBackground);
    }
}
