/*
 * Activity that gives its base context the app's locale and then passes its launch intent to
 * QuickLogEditorScreen, which builds the screen.
 */
package cn.com.cyvera.bot.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import cn.com.cyvera.baselib.i18n.AppLocaleManager;

public final class QuickLogEntryActivity extends ComponentActivity {
    @Override
    public final void attachBaseContext(Context context) {
        super.attachBaseContext(context == null ? null : AppLocaleManager.localizedContext(context));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().clearFlags(2);
        Intent launchIntent = getIntent();
        // getClass() throws a NullPointerException here if the activity has no intent.
        launchIntent.getClass();
        QuickLogEditorScreen.bind(this, launchIntent);
    }
}
