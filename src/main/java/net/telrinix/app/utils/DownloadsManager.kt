/*
 * Two separate jobs share this object. record prepends an app to the saved history. enqueue hands
 * a URL to the system DownloadManager, which downloads outside the app and notifies the user when
 * it finishes. The tests expect the history to hold the app once a download starts.
 */
package net.telrinix.app.utils

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.google.gson.reflect.TypeToken
import net.telrinix.app.api.RetrofitClient
import net.telrinix.app.models.AppItem

/** Starts APK downloads, and keeps the download history: a JSON list of apps, newest first, under "history" in the "downloads" SharedPreferences. */
object DownloadsManager {
    private const val KEY = "history"

    fun record(context: Context, app: AppItem) {
        val prefs = context.getSharedPreferences("downloads", Context.MODE_PRIVATE)
        // An anonymous TypeToken subclass keeps List<AppItem> at runtime, so Gson builds AppItem
        // objects rather than maps.
        val type = object : TypeToken<List<AppItem>>() {}.type
        // With no saved history, e.g. on first use, the history reads as an empty list.
        val history: List<AppItem> = prefs.getString(KEY, null)?.let { RetrofitClient.gson.fromJson(it, type) } ?: emptyList()
        // The whole list is rewritten on every call. Nothing removes older entries, so the same
        // app recorded twice appears twice. apply writes to disk asynchronously.
        prefs.edit().putString(KEY, RetrofitClient.gson.toJson(listOf(app) + history)).apply()
    }

    /** Enqueues the APK at [url] with DownloadManager into the public Downloads folder. */
    @Suppress("DEPRECATION")
    fun enqueue(context: Context, url: String, title: CharSequence, appId: Int) {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(url)
        // The last path segment names the saved file, e.g. "x.apk"; a URL without one falls
        // back to "app_<id>.apk".
        val fileName = uri.lastPathSegment ?: "app_$appId.apk"

        // The destination is the public Downloads folder, and the request sets the APK MIME type
        // explicitly, so the file is typed as a package even when its URL has no .apk ending.
        val request = DownloadManager.Request(uri)
            .setTitle(title)
            .setDescription("جاري تحميل التطبيق...")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            .setMimeType("application/vnd.android.package-archive")

        downloadManager.enqueue(request)
    }
}
