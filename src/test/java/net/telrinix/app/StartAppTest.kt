/*
 * Runs the app's launcher under Robolectric, waits for the home screen, prints a text dump of the
 * store name and each shown section, then checks the hero name and the new-release list.
 */
package net.telrinix.app

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start: the launcher activity opens the home screen with the store's catalog. Prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class StartAppTest : AppTest() {
    @Test fun launcherShowsHomeWithCatalog() {
        System.getProperty("store.url")?.let { System.setProperty("telrinix.baseUrl", "${it.trimEnd('/')}/api/") }
        launch()
        awaitHome()
        val screen = buildString {
            appendLine("Store: ${text(R.id.tvStoreName)}")
            if (shown(R.id.heroCard)) appendLine("Featured hero: ${text(R.id.tvHeroName)}")
            if (shown(R.id.rvFeatured)) appendLine("Featured: ${names(R.id.rvFeatured).joinToString()}")
            if (shown(R.id.rvNew)) appendLine("New releases: ${names(R.id.rvNew).joinToString()}")
            // The section label is read from the first child of rowUpdatesTitle, which must be a
            // TextView or the cast throws.
            if (shown(R.id.rvUpdates)) appendLine("${(view<android.view.ViewGroup>(R.id.rowUpdatesTitle).getChildAt(0) as TextView).text}: ${names(R.id.rvUpdates).joinToString()}")
            if (shown(R.id.tvError)) appendLine("Error: ${text(R.id.tvError)}")
        }
        println(screen)
        // Asserting after println keeps the dump in the output even when a check fails.
        assertEquals("Quran Reader", text(R.id.tvHeroName))
        assertEquals(listOf("Chess", "Radio"), names(R.id.rvNew))
    }
}
