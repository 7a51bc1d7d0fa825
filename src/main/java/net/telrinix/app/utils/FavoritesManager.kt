/*
 * Stores favourites as a set of id strings: isFavorite checks membership, and toggle flips one app
 * in or out of the set.
 */
package net.telrinix.app.utils

import android.content.Context
import net.telrinix.app.models.AppItem

/** Favourite app ids, kept in the "favorites" SharedPreferences. */
object FavoritesManager {
    private const val KEY = "ids"

    private fun prefs(context: Context) = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)

    private fun ids(context: Context): Set<String> = prefs(context).getStringSet(KEY, null) ?: emptySet()

    fun isFavorite(context: Context, appId: Int) = appId.toString() in ids(context)

    fun toggle(context: Context, app: AppItem) {
        val id = app.id.toString()
        // Copied first, because the set that getStringSet returns must not be changed in place.
        val ids = ids(context).toMutableSet()
        // remove returns false when the id was absent, so a single call removes an existing
        // favourite or adds a new one.
        if (!ids.remove(id)) ids.add(id)
        prefs(context).edit().putStringSet(KEY, ids).apply()
    }
}
