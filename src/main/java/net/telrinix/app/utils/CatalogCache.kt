/*
 * Keeps one AppsResponse in a volatile field, so every thread sees the newest catalog. get returns
 * it unless a refresh is forced, and otherwise fetches, stores and returns the body. Only a
 * successful response with a body is stored, so a failed refresh keeps the previous catalog.
 * Network errors from getApps pass through unchanged to the caller.
 */
package net.telrinix.app.utils

import net.telrinix.app.api.RetrofitClient
import net.telrinix.app.models.AppsResponse

/** The store's catalog, fetched once and shared between screens until a forced refresh. */
object CatalogCache {
    @Volatile private var catalog: AppsResponse? = null

    fun cached(): AppsResponse? = catalog

    /** Fetches when nothing is cached or [forceRefresh] is set; an HTTP failure throws [CatalogHttpException]. */
    suspend fun get(token: String?, forceRefresh: Boolean = false): AppsResponse {
        if (!forceRefresh) catalog?.let { return it }
        val response = RetrofitClient.api.getApps(token)
        val body = response.body()
        if (!response.isSuccessful || body == null) throw CatalogHttpException(response.code())
        catalog = body
        return body
    }
}

/**
 * Carries the HTTP status, e.g. 401, so the caller can show the code in its message.
 */
class CatalogHttpException(val code: Int) : Exception("HTTP $code")
