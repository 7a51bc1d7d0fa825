/*
 * Binds a replaceable list of apps to small cards with icon, name and version, coloured from the
 * current theme on each bind. submit copies the list and redraws all cards, and taps go to
 * onItemClick.
 */
package net.telrinix.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import net.telrinix.app.R
import net.telrinix.app.models.AppItem
import net.telrinix.app.utils.ThemeManager

/** بطاقة تطبيق صغيرة (أيقونة + الاسم + الإصدار). */
class HorizontalAppsAdapter(private val onItemClick: (AppItem) -> Unit) :
    RecyclerView.Adapter<HorizontalAppsAdapter.Holder>() {

    private val items = mutableListOf<AppItem>()

    /**
     * The list is cleared and the caller's items are copied in, then every card is rebound.
     */
    fun submit(list: List<AppItem>) { items.clear(); items.addAll(list); notifyDataSetChanged() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app_card, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(h: Holder, pos: Int) {
        val item = items[pos]
        // Colours are read from ThemeManager on every bind, so a theme change shows on the cards
        // once they are rebound.
        h.tvName.setTextColor(ThemeManager.textPrimary)
        h.tvVersion.setTextColor(ThemeManager.textSecondary)
        h.tvName.text = item.appName
        // The version is shown with a "v" prefix, in the same format as the other adapters.
        h.tvVersion.text = "v${item.version}"
        // The placeholder is shown while the icon loads and stays if the load fails.
        Glide.with(h.itemView.context).load(item.getFullIconUrl("https://cdn.example/uploads/"))
            .placeholder(R.drawable.ic_app_placeholder).error(R.drawable.ic_app_placeholder).into(h.ivIcon)
        h.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount() = items.size

    inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val ivIcon: ImageView = v.findViewById(R.id.ivIcon)
        val tvName: TextView = v.findViewById(R.id.tvName)
        val tvVersion: TextView = v.findViewById(R.id.tvVersion)
    }
}
