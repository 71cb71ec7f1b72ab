/*
 * Returns a MarksWidgetFactory, built from the application context and the binding intent with its
 * color extras, for each bound collection.
 */
package com.sollaza.websis.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class MarksWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new MarksWidgetFactory(getApplicationContext(), intent);
    }
}
