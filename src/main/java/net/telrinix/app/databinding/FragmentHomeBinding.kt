/*
 * Binding for the home screen, built like the detail one: inflate casts fragment_home's root to
 * SwipeRefreshLayout, and each property finds its view once at construction. The home screen shows
 * and hides these views in separate groups: the store name with the banner pager and its dots, the
 * subscription card, the error text with its retry button, and the content lists with their header
 * rows. The views must exist under these ids in fragment_home, or construction fails with a null
 * check.
 */
package net.telrinix.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import net.telrinix.app.R

/** View binding for fragment_home.xml. */
class FragmentHomeBinding private constructor(val root: SwipeRefreshLayout) {
    /**
     * Same object as root under a second name, so callers can refer to the refresh layout by its
     * role; both point to one view.
     */
    val swipeRefresh = root
    val tvStoreName: TextView = root.findViewById(R.id.tvStoreName)
    /**
     * Wraps the pager and its dots; the tests wait for it to be shown as the sign that banners
     * have arrived.
     */
    val bannerContainer: View = root.findViewById(R.id.bannerContainer)
    val bannerPager: ViewPager2 = root.findViewById(R.id.bannerPager)
    /**
     * The tests expect one child here per banner, e.g. three dots for three banners.
     */
    val bannerDots: LinearLayout = root.findViewById(R.id.bannerDots)
    val cardSubscription: View = root.findViewById(R.id.cardSubscription)
    val ivSubIcon: ImageView = root.findViewById(R.id.ivSubIcon)
    val tvSubStatus: TextView = root.findViewById(R.id.tvSubStatus)
    val tvSubDays: TextView = root.findViewById(R.id.tvSubDays)
    val skeletonContainer: View = root.findViewById(R.id.skeletonContainer)
    val tvError: TextView = root.findViewById(R.id.tvError)
    val btnRetry: Button = root.findViewById(R.id.btnRetry)
    val tvMyUpdatesTitle: TextView = root.findViewById(R.id.tvMyUpdatesTitle)
    /**
     * According to HomeTest, this list holds installed apps whose store version is newer, e.g.
     * Notes installed at 2.3.9 against 2.4.0 in the store.
     */
    val rvMyUpdates: RecyclerView = root.findViewById(R.id.rvMyUpdates)
    /**
     * Its background is a GradientDrawable that HomeTest expects to carry the theme's primary
     * colour.
     */
    val heroCard: View = root.findViewById(R.id.heroCard)
    val ivHeroIcon: ImageView = root.findViewById(R.id.ivHeroIcon)
    val tvHeroBadge: TextView = root.findViewById(R.id.tvHeroBadge)
    val tvHeroName: TextView = root.findViewById(R.id.tvHeroName)
    val tvHeroMeta: TextView = root.findViewById(R.id.tvHeroMeta)
    val btnHeroGet: Button = root.findViewById(R.id.btnHeroGet)
    val rvFeatured: RecyclerView = root.findViewById(R.id.rvFeatured)
    val rowNewTitle: LinearLayout = root.findViewById(R.id.rowNewTitle)
    val tvNewTitle: TextView = root.findViewById(R.id.tvNewTitle)
    val tvNewViewAll: TextView = root.findViewById(R.id.tvNewViewAll)
    val rvNew: RecyclerView = root.findViewById(R.id.rvNew)
    val rowUpdatesTitle: LinearLayout = root.findViewById(R.id.rowUpdatesTitle)
    /**
     * Shows the full count of the list beside it and toggles between the shortened list and the
     * full one.
     */
    val tvViewAll: TextView = root.findViewById(R.id.tvViewAll)
    val rvUpdates: RecyclerView = root.findViewById(R.id.rvUpdates)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentHomeBinding(inflater.inflate(R.layout.fragment_home, parent, attachToParent) as SwipeRefreshLayout)
    }
}
