/*
 * Wraps the session preferences, opened once per instance. Every getter reads afresh, so values
 * written after construction are seen. JSON values go through the app's shared Gson, so snake_case
 * keys such as subscription_end fill camelCase fields.
 */
package net.telrinix.app.utils

import android.content.Context
import net.telrinix.app.api.RetrofitClient
import net.telrinix.app.models.AppConfig
import net.telrinix.app.models.Subscriber

/**
 * Reads what sign-in saved in the "session" SharedPreferences: "token" (string), "distributor_id"
 * (int), "subscriber" and "app_config" (JSON strings). Nothing saved means signed out.
 */
class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The token is stored bare, and the header value gets the prefix, e.g. "abc" becomes "Bearer
     * abc"; with no token saved the result is null.
     */
    fun getBearerToken(): String? = prefs.getString(KEY_TOKEN, null)?.let { "Bearer $it" }

    /**
     * Returns 0 when no distributor is saved.
     */
    fun getDistributorId(): Int = prefs.getInt(KEY_DISTRIBUTOR_ID, 0)

    fun getAppConfig(): AppConfig? = read(KEY_APP_CONFIG, AppConfig::class.java)

    val subscriber: Subscriber? get() = read(KEY_SUBSCRIBER, Subscriber::class.java)

    /**
     * A missing key gives null; malformed JSON makes Gson throw.
     */
    private fun <T> read(key: String, type: Class<T>): T? =
        prefs.getString(key, null)?.let { RetrofitClient.gson.fromJson(it, type) }

    companion object {
        const val PREFS = "session"
        const val KEY_TOKEN = "token"
        const val KEY_DISTRIBUTOR_ID = "distributor_id"
        const val KEY_SUBSCRIBER = "subscriber"
        const val KEY_APP_CONFIG = "app_config"
    }
}
