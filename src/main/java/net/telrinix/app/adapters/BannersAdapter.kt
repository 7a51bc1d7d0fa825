/*
 * Feeds banner pages to a pager. submit replaces the whole list and redraws every page. Each
 * holder's ImageView gets its picture from Glide, at the URL that imageUrl builds from the
 * banner's image. A tap hands the banner's appId to onBannerClick, so the adapter never knows how
 * an app is opened.
 */
package net.telrinix.app.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import net.telrinix.app.R
import net.telrinix.app.models.Banner

/** صفحات البانر: صورة لكل بانر، والضغط يفتح تطبيقه. */
class BannersAdapter(
    private val imageUrl: (String) -> String,
    private val onBannerClick: (Int) -> Unit
) : RecyclerView.Adapter<BannersAdapter.Holder>() {

    private val banners = mutableListOf<Banner>()

    /**
     * Copies the items into its own list rather than keeping the caller's, so later changes to
     * that list don't reach the adapter until submit is called again.
     */
    fun submit(list: List<Banner>) { banners.clear(); banners.addAll(list); notifyDataSetChanged() }

    /**
     * The cast needs item_banner's root to be an ImageView; any other root type throws
     * ClassCastException here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_banner, parent, false) as ImageView)

    override fun onBindViewHolder(h: Holder, pos: Int) {
        val banner = banners[pos]
        Glide.with(h.image).load(imageUrl(banner.image)).into(h.image)
        // The listener is set again on every bind, so a recycled page opens the app of the banner
        // it now shows, not the one it showed before.
        h.image.setOnClickListener { onBannerClick(banner.appId) }
    }

    override fun getItemCount() = banners.size

    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)
}
