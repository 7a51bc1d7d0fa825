/*
 * Checks CategoryCardsAdapter and AppsAdapter outside any screen, under Robolectric. bound
 * attaches an adapter to a fresh RecyclerView, creates one holder and binds it at a position. Each
 * test then reads that holder's views and clicks its item. Five shared apps numbered 1 to 5 give
 * known names, descriptions, versions and sizes.
 */
package net.telrinix.app

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.telrinix.app.adapters.AppsAdapter
import net.telrinix.app.adapters.CategoryCardsAdapter
import net.telrinix.app.models.AppItem
import net.telrinix.app.models.AppSection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The two list adapters that no screen hosts, each given a RecyclerView and data by its caller. */
@RunWith(RobolectricTestRunner::class)
class AdaptersTest {
    /**
     * An apkSize of 5 × 1048576 bytes is what makes the size read "5.0 MB".
     */
    private val apps = (1..5).map { AppItem(id = it, appName = "App $it", description = "About $it", version = "1.$it", iconUrl = "a$it.png", apkSize = 5L * 1048576) }

    private fun <H : RecyclerView.ViewHolder> bound(adapter: RecyclerView.Adapter<H>, position: Int): H {
        val list = RecyclerView(RuntimeEnvironment.getApplication())
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = adapter
        // createViewHolder and bindViewHolder are the public wrappers, so view type 0 and the
        // position reach the adapter as they would in a real list.
        return adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, position) }
    }

    @Test fun categoryCardsShowCountGradientIconsAndClick() {
        val clicked = mutableListOf<String>()
        val adapter = CategoryCardsAdapter { clicked += it.name }
        // Eight sections: seven hold all five apps and the last holds one, so position 7 checks
        // both the last gradient and a one-icon preview.
        adapter.submit((0..7).map { AppSection("Section $it", if (it == 7) apps.take(1) else apps) })
        val card = bound(adapter, 0)
        assertEquals("Section 0", card.tvName.text)
        // The count label is expected to be the number of apps followed by an Arabic word.
        assertEquals("5 تطبيقًا", card.tvCount.text)
        // Five apps but three icons, so the preview is expected to stop at three.
        assertEquals(3, card.iconsPreview.childCount)
        // createdFromResId tells which drawable resource the card background was built from.
        assertEquals(R.drawable.gradient_blue, shadowOf(card.root.background).createdFromResId)
        val last = bound(adapter, 7)
        assertEquals(R.drawable.gradient_red, shadowOf(last.root.background).createdFromResId)
        assertEquals(1, last.iconsPreview.childCount)
        last.itemView.performClick()
        // A click on itemView must reach the callback with the whole section, whose name is
        // recorded.
        assertEquals(listOf("Section 7"), clicked)
    }

    @Test fun appsAdapterShowsTextsAndClick() {
        val clicked = mutableListOf<Int>()
        // Position 1 is the second app, so every field below checks the values for 2.
        val row = bound(AppsAdapter(apps) { clicked += it.id }, 1)
        assertEquals("App 2", row.tvName.text)
        assertEquals("About 2", row.tvDescription.text)
        // The version gets a "v" prefix: "1.2" reads "v1.2".
        assertEquals("v1.2", row.tvVersion.text)
        assertEquals("5.0 MB", row.tvSize.text)
        row.itemView.performClick()
        assertEquals(listOf(2), clicked)
    }
}
