/*
 * Opens an Android system settings screen chosen by a short page name and reports what was opened
 * as a map. The name is trimmed, lowercased and checked against the allowed set. Per-app pages
 * also need a package that is installed. The page is then mapped to a settings intent action, the
 * general settings screen is used when nothing on the device handles that intent, and the chosen
 * screen is started as a new task. Any failure, including a checked one from the package manager,
 * propagates unchecked to the caller.
 */
package cn.com.cyvera.bot.agent.tool.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public abstract class PhoneSettingsActions {
    /**
     * Allowed page names. "home" has no case of its own below, so it opens the general settings
     * screen.
     */
    public static final Set pages = ArraysKt.toSet(new String[]{"home", "wifi", "bluetooth", "app", "app_notifications", "notifications", "battery", "display", "sound", "location", "accessibility", "usage", "storage", "date_time", "language", "security"});

    public static Map open(Context context, String target, String packageName) {
        try {
            context.getClass();
            // Trimming, then lowercasing with Locale.ROOT, lets input such as " WiFi " match
            // "wifi" whatever the device locale is.
            String normalized = StringsKt.trim(target).toString();
            Locale root = Locale.ROOT;
            String normalizedTarget = normalized.toLowerCase(root);
            if (!pages.contains(normalizedTarget)) {
                // Throws IllegalArgumentException naming the page that was rejected.
                throw new IllegalArgumentException("不支持的系统设置页面：".concat(normalizedTarget));
            }
            String val = packageName != null ? StringsKt.trim(packageName).toString() : null;
            if (val == null) {
                // A null packageName becomes an empty string, so the length check below covers
                // both null and blank input.
                val = "";
            }
            if (normalizedTarget.equals("app") || normalizedTarget.equals("app_notifications")) {
                // Only the two per-app pages need a package; other pages ignore it.
                if (val.length() <= 0) {
                    throw new IllegalArgumentException(normalizedTarget.concat(" 需要 packageName"));
                }
                // Fails with NameNotFoundException when the package is not installed
                context.getPackageManager().getApplicationInfo(val, 0);
            }
            Intent intent;
            switch (normalizedTarget) {
                case "wifi":
                    // Wi-Fi opens the internet connectivity panel rather than a full settings
                    // activity.
                    intent = new Intent("android.settings.panel.action.INTERNET_CONNECTIVITY");
                    break;
                case "bluetooth":
                    intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
                    break;
                case "app":
                    // The app details page takes the package as a URI, for example "package:"
                    // followed by the package name.
                    intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + val));
                    break;
                case "app_notifications":
                    // App notification settings take the package through an extra rather than a
                    // URI.
                    intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", val);
                    break;
                case "notifications":
                    // This opens the notification listener access screen.
                    intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    break;
                case "battery":
                    intent = new Intent("android.settings.BATTERY_SAVER_SETTINGS");
                    break;
                case "display":
                    intent = new Intent("android.settings.DISPLAY_SETTINGS");
                    break;
                case "sound":
                    intent = new Intent("android.settings.SOUND_SETTINGS");
                    break;
                case "location":
                    intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    break;
                case "accessibility":
                    intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
                    break;
                case "usage":
                    intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                    break;
                case "storage":
                    intent = new Intent("android.settings.INTERNAL_STORAGE_SETTINGS");
                    break;
                case "date_time":
                    intent = new Intent("android.settings.DATE_SETTINGS");
                    break;
                case "language":
                    intent = new Intent("android.settings.LOCALE_SETTINGS");
                    break;
                case "security":
                    intent = new Intent("android.settings.SECURITY_SETTINGS");
                    break;
                default:
                    intent = new Intent("android.settings.SETTINGS");
                    break;
            }
            // When no activity on the device resolves the chosen action, the general settings
            // screen is opened instead.
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                intent = new Intent("android.settings.SETTINGS");
            }
            // 268435456 = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent.addFlags(268435456));
            // The packageName entry holds the validated package only for "app" and
            // "app_notifications", and null for every other page.
            return MapsKt.mapOf(new Pair("success", true), new Pair("page", normalizedTarget), new Pair("settingsOpened", true), new Pair("packageName", normalizedTarget.equals("app") ? val : normalizedTarget.equals("app_notifications") ? val : null));
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw is there only to satisfy the compiler, and the
            // original exception reaches the caller unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased at runtime, so no check takes place and the original exception
        // type is thrown unchanged.
        throw (T) thrown;
    }
}
