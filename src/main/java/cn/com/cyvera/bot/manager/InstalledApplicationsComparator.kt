/*
 * Orders ApplicationInfo entries by the label PackageManager gives each one, compared as plain
 * strings, so the order is case-sensitive and ignores locale.
 */
package cn.com.cyvera.bot.manager

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

import kotlin.comparisons.compareValues

internal class InstalledApplicationsComparator(
    private val packageManager: PackageManager
) : Comparator<ApplicationInfo> {

    override fun compare(
        left: ApplicationInfo,
        right: ApplicationInfo
    ): Int {
        val leftName = packageManager.getApplicationLabel(left).toString()
        val rightName = packageManager.getApplicationLabel(right).toString()
        return compareValues(leftName, rightName)
    }
}
