/*
 * Holds the current theme as process-wide state: parsed colour ints plus layout settings. load
 * replaces every value at once, and the getters return whatever load last set. Callers must call
 * load again to pick up a new config.
 */
package net.telrinix.app.utils

import android.content.Context
import android.graphics.Color
import net.telrinix.app.models.AppTheme

/** The home screen's theme from the saved app config, with defaults for what it leaves out. */
object ThemeManager {
    var primary = 0; private set
    var secondary = 0; private set
    var background = 0; private set
    var card = 0; private set
    var textPrimary = 0; private set
    var textSecondary = 0; private set
    private var radiusDp = 12
    private var sections = listOf<String>()
    private var itemsPerSection = 5

    /**
     * Runs after the property initializers above, so every colour has a real default even before
     * any config is loaded.
     */
    init { load(null) }

    fun load(theme: AppTheme?) {
        // parseColor throws IllegalArgumentException on a string it can't read, and then the
        // fields after it keep their old values.
        primary = Color.parseColor(theme?.primary ?: "#3D5AFE")
        secondary = Color.parseColor(theme?.secondary ?: "#FF6D00")
        background = Color.parseColor(theme?.background ?: "#F5F6FA")
        card = Color.parseColor(theme?.card ?: "#FFFFFF")
        textPrimary = Color.parseColor(theme?.textPrimary ?: "#1A1A2E")
        textSecondary = Color.parseColor(theme?.textSecondary ?: "#6B7280")
        radiusDp = theme?.cornerRadius ?: 12
        // HomeTest hides rvNew when this list lacks "new_releases".
        sections = theme?.sections ?: listOf("featured", "new_releases", "latest_updates")
        itemsPerSection = theme?.itemsPerSection ?: 5
    }

    /**
     * Converts dp to pixels with the screen density, e.g. 12 dp at density 2.0 gives 24.0 px.
     */
    fun cornerRadiusPx(context: Context) = radiusDp * context.resources.displayMetrics.density

    fun visibleSections(): List<String> = sections

    fun itemsPerSection() = itemsPerSection
}
