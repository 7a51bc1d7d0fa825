package net.telrinix.app.utils

import android.content.Context
import com.google.gson.reflect.TypeToken
import net.telrinix.app.api.RetrofitClient
import net.telrinix.app.models.AppItem

/** The download history: a JSON list of apps, newest first, under "history" in the "downloads" SharedPreferences. */
object DownloadsManager {
    private const val KEY = "history"

    fun record(context: Context, app: AppItem) {
        val prefs = context.getSharedPreferences("downloads", Context.MODE_PRIVATE)
        val type = object : TypeToken<List<AppItem>>() {}.type
        val history: List<AppItem> = prefs.getString(KEY, null)?.let { RetrofitClient.gson.fromJson(it, type) } ?: emptyList()
        prefs.edit().putString(KEY, RetrofitClient.gson.toJson(listOf(app) + history)).apply()
    }
}
