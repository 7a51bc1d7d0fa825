/*
 * Compares what the package manager has installed with the store's versions. installedVersion
 * gives the installed versionName, or null when the package is missing. isUpdateAvailable decides
 * from the two strings alone.
 */
package net.telrinix.app.utils

import android.content.Context
import android.content.pm.PackageManager

object InstalledApps {
    /** The installed versionName of [packageName], or null when it isn't installed. */
    fun installedVersion(context: Context, packageName: String?): String? {
        if (packageName.isNullOrEmpty()) return null
        return try {
            // A package with no versionName gives "", which parses as version 0, so the package
            // still counts as installed.
            context.packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    /** True when [storeVersion] is newer than [installed], compared part by part as numbers. */
    fun isUpdateAvailable(installed: String?, storeVersion: String?): Boolean {
        // A null installed version means the app isn't installed, so there is nothing to update.
        if (installed == null || storeVersion.isNullOrEmpty()) return false
        val have = parts(installed)
        val store = parts(storeVersion)
        for (i in 0 until maxOf(have.size, store.size)) {
            val a = have.getOrElse(i) { 0 }
            val b = store.getOrElse(i) { 0 }
            // The first differing part decides. Installed "2.3.9" against store "2.4.0" differ at
            // 3 vs 4, so the result is true. "3.0" against "3" pads the missing part with 0 and
            // ends equal, so the result is false.
            if (a != b) return b > a
        }
        return false
    }

    /**
     * Each part keeps only its leading digits: "2beta" gives 2, and "rc" or "" gives 0.
     */
    private fun parts(version: String) = version.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
}
