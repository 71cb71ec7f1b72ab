/*
 * Creates an AttendanceWidgetFactory for each bound collection, passing the application context
 * and the binding intent with its palette extras.
 */
package com.sollaza.websis.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class AttendanceWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new AttendanceWidgetFactory(getApplicationContext(), intent);
    }
}
