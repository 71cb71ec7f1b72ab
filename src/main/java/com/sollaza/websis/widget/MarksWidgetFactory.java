/*
 * Marks rows for the app widget: WidgetFactory loads the stored marks, and this class fills each
 * row from one of them.
 */
package com.sollaza.websis.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.sollaza.websis.R;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.model.Mark;

import java.util.List;

/**
 * One row per stored mark of the selected semester, in the grid (mini) or list form that
 * MarksWidgetProvider chose, coloured from the provider's extras.
 */
public class MarksWidgetFactory extends WidgetFactory<Mark> {

    private final int windowBackground;

    public MarksWidgetFactory(Context context, Intent intent) {
        super(context, intent);
        // A colour value, not a resource id, because fill passes it to setBackgroundColor; a
        // missing extra gives 0, which is fully transparent.
        windowBackground = intent.getIntExtra("com.sollaza.websis.widget.extra.EXTRA_WINDOW_BACKGROUND", 0);
    }

    @Override
    protected boolean providerMiniMode() {
        return MarksWidgetProvider.miniMode;
    }

    @Override
    protected List<Mark> load() {
        return FileUtility.loadMarks(context);
    }

    @Override
    protected void fill(RemoteViews views, Mark mark) {
        views.setInt(R.id.widget_item, "setBackgroundColor", windowBackground);
        // The grid shows the subject code and the list shows the subject name.
        views.setTextViewText(R.id.widget_item_title, miniMode ? mark.getSubjectCode() : mark.getSubjectName());
        if (!miniMode) {
            // The code, two spaces, then the percentage with %, so the code is followed by "
            // 75%".
            views.setTextViewText(R.id.widget_item_subtitle, mark.getSubjectCode() + "  " + mark.getPercentage() + "%");
        }
        views.setTextViewText(R.id.widget_item_value, mark.getTotal());
    }
}
