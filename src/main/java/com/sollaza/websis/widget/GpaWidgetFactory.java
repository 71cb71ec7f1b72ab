/*
 * GPA rows for the app widget: WidgetFactory loads the stored semester GPAs, and this class fills
 * each row from one of them.
 */
package com.sollaza.websis.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.sollaza.websis.R;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.model.Gpa;

import java.util.List;

/**
 * One row per stored semester GPA, in the grid (mini) or list form that GpaWidgetProvider chose,
 * coloured from the provider's extras.
 */
public class GpaWidgetFactory extends WidgetFactory<Gpa> {

    private final int border;

    public GpaWidgetFactory(Context context, Intent intent) {
        super(context, intent);
        // A drawable resource id for each row's background; 0 when the extra is missing.
        border = intent.getIntExtra("com.sollaza.websis.widget.extra.EXTRA_BORDER", 0);
    }

    @Override
    protected boolean providerMiniMode() {
        return GpaWidgetProvider.miniMode;
    }

    @Override
    protected List<Gpa> load() {
        return FileUtility.loadGpa(context);
    }

    @Override
    protected void fill(RemoteViews views, Gpa gpa) {
        views.setInt(R.id.widget_item, "setBackgroundResource", border);
        // The grid shows the ordinal text alone, while the list appends " Semester" and puts the
        // session below it.
        views.setTextViewText(R.id.widget_item_title, miniMode ? gpa.getOrdinalSemester() : gpa.getOrdinalSemester() + " Semester");
        if (!miniMode) {
            views.setTextViewText(R.id.widget_item_subtitle, gpa.getSession());
        }
        // The GPA text is shown as stored, with no formatting here.
        views.setTextViewText(R.id.widget_item_value, gpa.getGpa());
    }
}
