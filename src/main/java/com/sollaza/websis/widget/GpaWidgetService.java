/*
 * Supplies a GpaWidgetFactory, built from the application context and the binding intent with its
 * palette extras, for each bound collection.
 */
package com.sollaza.websis.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class GpaWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new GpaWidgetFactory(getApplicationContext(), intent);
    }
}
