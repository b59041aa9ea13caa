/*
 * Opens or creates the SQLite file at the given path and wraps the handle in an
 * AndroidSandboxPluginDatabase.
 */
package cn.com.cyvera.bot.plugin.sandbox;

import android.database.sqlite.SQLiteDatabase;

import cn.com.cyvera.bot.plugin.OmniPlugin;

import java.io.File;
import java.util.Objects;

public final class AndroidSandboxPluginDatabaseFactory implements OmniPlugin {
    public static AndroidSandboxPluginDatabase open(File file) {
        // requireNonNull makes a null handle fail at once.
        return new AndroidSandboxPluginDatabase(Objects.requireNonNull(SQLiteDatabase.openOrCreateDatabase(file, null)));
    }
}
