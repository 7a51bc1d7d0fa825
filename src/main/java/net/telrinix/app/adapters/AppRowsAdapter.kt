/*
 * Shows a list of app rows whose action-button label, button colour and subtitle depend on the
 * installed version of each app, and lets the user toggle favourites in place. Callers replace the
 * whole list and the optional per-id subtitles through submit, which redraws every row.
 * onBindViewHolder reads the theme colours, installed state and favourite state again on each
 * bind, so a row shows those values as they were at its last bind. Taps on the row and on the
 * action button go back through the two constructor callbacks, while the heart is handled inside
 * the adapter.
 */
package net.telrinix.app.adapters

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import net.telrinix.app.R
import net.telrinix.app.models.AppItem
import net.telrinix.app.utils.FavoritesManager
import net.telrinix.app.utils.InstalledApps
import net.telrinix.app.utils.ThemeManager

/**
 * قائمة تطبيقات على شكل صفوف (أيقونة + الاسم + سطر فرعي + المفضلة + زر التنزيل).
 */
class AppRowsAdapter(
    private val onItemClick: (AppItem) -> Unit,
    private val onDownloadClick: (AppItem) -> Unit
) : RecyclerView.Adapter<AppRowsAdapter.Holder>() {

    /**
     * Backing list owned by the adapter; it changes only through submit, which clears it and
     * copies the caller's list, so later changes to that list are not seen.
     */
    private val items = mutableListOf<AppItem>()
    // سطر فرعي مخصص لكل عنصر (مثل "مثبّت vX ← الجديد vY") يحل محل الإصدار/الحجم.
    private val metaOverride = mutableMapOf<Int, String>()

    /**
     * Both collections are replaced together, and metaOverride is keyed by item.id rather than
     * position. Passing no meta map leaves every row on its computed subtitle.
     * notifyDataSetChanged rebinds all rows, whatever changed.
     */
    fun submit(list: List<AppItem>, meta: Map<Int, String> = emptyMap()) {
        items.clear(); items.addAll(list)
        metaOverride.clear(); metaOverride.putAll(meta)
        notifyDataSetChanged()
    }

    fun isEmpty() = items.isEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_update_row, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(h: Holder, pos: Int) {
        val item = items[pos]
        val ctx = h.itemView.context

        // طبّق ألوان الثيم النشط + الزوايا
        val radius = ThemeManager.cornerRadiusPx(ctx)
        // A new drawable is built on every bind, so the row picks up the current theme card colour
        // and corner radius.
        h.itemView.background = GradientDrawable().apply {
            setColor(ThemeManager.card); cornerRadius = radius
        }
        h.tvName.setTextColor(ThemeManager.textPrimary)
        h.tvMeta.setTextColor(ThemeManager.textSecondary)

        // ── حالة الزر والسطر الفرعي حسب حالة تثبيت هذا التطبيق:
        //    غير مثبّت → "تنزيل" + الإصدار الحجم
        //    مثبّت قديم → "تحديث" + مثبّت ← الجديد
        //    مثبّت والأحدث → "مثبّت" + الإصدار الحجم
        val installed = InstalledApps.installedVersion(ctx, item.bundleId)
        // The update case is checked first, so an outdated installed app gets the update label
        // rather than the installed one; installed == null falls through to the download label.
        val updateAvailable = InstalledApps.isUpdateAvailable(installed, item.version)
        h.btnGet.text = when {
            updateAvailable -> "تحديث"
            installed != null -> "مثبّت"
            else -> "تنزيل"
        }
        h.btnGet.background = GradientDrawable().apply {
            setColor(if (updateAvailable) ThemeManager.secondary else ThemeManager.primary)
            // The radius is 50dp in pixels; for example, density 3.0 gives 150px.
            cornerRadius = 50f * ctx.resources.displayMetrics.density
        }

        h.tvName.text = item.appName
        // A subtitle from metaOverride wins over both computed forms, including the
        // installed-to-new line.
        h.tvMeta.text = metaOverride[item.id] ?: if (updateAvailable) {
            "مثبّت v$installed ← الجديد v${item.version}"
        } else {
            "v${item.version} · ${item.getFormattedSize()}"
        }
        Glide.with(ctx).load(item.getFullIconUrl("https://cdn.example/uploads/"))
            .placeholder(R.drawable.ic_app_placeholder).error(R.drawable.ic_app_placeholder).into(h.ivIcon)

        renderHeart(h, ctx, item)
        // The listener is replaced on each bind. A tap toggles the stored favourite and then
        // redraws only this row's heart, without notifying the adapter.
        h.ivFav.setOnClickListener {
            FavoritesManager.toggle(ctx, item)
            renderHeart(h, ctx, item)
        }

        h.btnGet.setOnClickListener { onDownloadClick(item) }
        h.itemView.setOnClickListener { onItemClick(item) }
    }

    // قلب ممتلئ للمفضّل / فارغ لغيره
    private fun renderHeart(h: Holder, ctx: Context, item: AppItem) {
        // The favourite state is looked up by item.id, so it follows the app id and not the row
        // position.
        val fav = FavoritesManager.isFavorite(ctx, item.id)
        h.ivFav.setImageResource(if (fav) R.drawable.ic_heart else R.drawable.ic_heart_outline)
    }

    override fun getItemCount() = items.size

    inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val ivIcon: ImageView = v.findViewById(R.id.ivIcon)
        val tvName: TextView = v.findViewById(R.id.tvName)
        val tvMeta: TextView = v.findViewById(R.id.tvMeta)
        val ivFav: ImageView = v.findViewById(R.id.ivFav)
        val btnGet: TextView = v.findViewById(R.id.btnGet)
    }
}
