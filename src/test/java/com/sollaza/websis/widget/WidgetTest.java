/*
 * Checks the attendance, GPA and marks home-screen widgets. The test fetches semester 4, saves its
 * files and waits until they load. For each kind, check creates a widget from its provider, fills
 * its RemoteViewsService factory, and compares the row count and the second row's title with the
 * fetched list. It then clicks refresh, expecting an update broadcast aimed at that provider and
 * widget id, and clicks the title, expecting MainActivity to open with the kind's action.
 */
package com.sollaza.websis.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.sollaza.websis.R;
import com.sollaza.websis.TestApp;
import com.sollaza.websis.activities.MainActivity;
import com.sollaza.websis.data.ApiClient;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.model.Academics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends TestApp {

    @Test
    public void widgetsShowARowPerStoredItemAndRefreshOrOpen() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The loaders read the selected semester's files, so it is set to the semester being
        // fetched and saved.
        prefs.edit().putInt(context.getString(R.string.key_selected_semester), 4).apply();
        Academics academics = ApiClient.getService().fetchAcademics("150905123", "1997-08-15", null, 4).execute().body();
        for (String type : new String[]{"attendance", "gpa", "marks"}) {
            FileUtility.saveSemesterData(context, academics, type);
        }
        await(() -> FileUtility.loadAttendance(context) != null && FileUtility.loadGpa(context) != null
                && FileUtility.loadMarks(context) != null);

        // The second row's title is the subject code for attendance, the semester name for GPA,
        // and the subject name for marks.
        check(AttendanceWidgetProvider.class, R.layout.widget_attendance, AttendanceWidgetService.class,
                "com.sollaza.websis.action.ATTENDANCE", academics.getSubjects(), academics.getSubjects().get(1).getSubjectCode());
        check(GpaWidgetProvider.class, R.layout.widget_gpa, GpaWidgetService.class,
                "com.sollaza.websis.action.GPA", academics.getGpas(), "2nd Semester");
        check(MarksWidgetProvider.class, R.layout.widget_marks, MarksWidgetService.class,
                "com.sollaza.websis.action.MARKS", academics.getMarks(), academics.getMarks().get(1).getSubjectName());
    }

    private void check(Class<? extends AppWidgetProvider> provider, int layout,
                       Class<? extends RemoteViewsService> service, String openAction, List<?> items,
                       String secondTitle) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // createWidget runs the provider's update for a new id, and getViewFor gives back the view
        // built from the RemoteViews it set.
        int id = widgets.createWidget(provider, layout);
        View view = widgets.getViewFor(id);

        // An empty Intent is enough to get the factory. onCreate and onDataSetChanged must run in
        // that order before the rows are loaded and counted.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service).onGetViewFactory(new Intent());
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(items.size(), factory.getCount());
        // Index 1 is the second row. apply inflates its RemoteViews into a real view under a
        // throwaway parent.
        View row = factory.getViewAt(1).apply(context, new FrameLayout(context));
        assertEquals(secondTitle, ((TextView) row.findViewById(R.id.widget_item_title)).getText().toString());

        view.findViewById(R.id.widget_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The refresh broadcast is the latest one sent, after the idle delivered it.
        Intent refresh = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.sollaza.websis.action.UPDATE_WIDGET", refresh.getAction());
        assertEquals(provider.getName(), refresh.getComponent().getClassName());
        // The -1 default tells a missing extra apart from any real widget id.
        assertEquals(id, refresh.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        view.findViewById(R.id.widget_title).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The action names the widget kind, so MainActivity can tell which widget opened it.
        assertEquals(openAction, open.getAction());
    }
}
