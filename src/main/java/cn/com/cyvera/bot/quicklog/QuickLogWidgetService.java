/*
 * Serves the widget's collection views: each factory request builds a QuickLogWidgetFactory from
 * the application context and the requesting intent.
 */
package cn.com.cyvera.bot.quicklog;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

public final class QuickLogWidgetService extends RemoteViewsService {
    @Override
    public final RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        Context applicationContext = getApplicationContext();
        return new QuickLogWidgetFactory(applicationContext, intent);
    }
}
