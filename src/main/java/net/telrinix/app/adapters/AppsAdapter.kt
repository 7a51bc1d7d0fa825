/*
 * Binds a list fixed at construction to rows that show name, description, version and size, plus
 * an icon loaded from the item's icon path. The list is a private read-only reference with no
 * submit method, so showing different data needs a new adapter. Item taps go back through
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

class AppsAdapter(
    private val apps: List<AppItem>,
    private val onItemClick: (AppItem) -> Unit
) : RecyclerView.Adapter<AppsAdapter.AppViewHolder>() {

    inner class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: ImageView = itemView.findViewById(R.id.iv_app_icon)
        val tvName: TextView = itemView.findViewById(R.id.tv_app_name)
        val tvDescription: TextView = itemView.findViewById(R.id.tv_app_description)
        val tvVersion: TextView = itemView.findViewById(R.id.tv_app_version)
        val tvSize: TextView = itemView.findViewById(R.id.tv_app_size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_app, parent, false)
        return AppViewHolder(view)
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val app = apps[position]

        holder.tvName.text = app.appName
        // A null description becomes an empty string, so a recycled row never keeps the previous
        // item's text.
        holder.tvDescription.text = app.description ?: ""
        // The version is shown with a "v" prefix; for example, "2.1" is shown as "v2.1".
        holder.tvVersion.text = "v${app.version}"
        holder.tvSize.text = app.getFormattedSize()

        // تحميل الأيقونة باستخدام Glide
        if (!app.iconUrl.isNullOrEmpty()) {
            // Glide runs only when iconUrl is neither null nor empty. Otherwise the placeholder
            // replaces a recycled row's icon.
            Glide.with(holder.itemView.context)
                .load(app.getFullIconUrl("https://cdn.example/uploads/"))
                .placeholder(R.drawable.ic_app_placeholder)
                .error(R.drawable.ic_app_placeholder)
                .into(holder.ivIcon)
        } else {
            // clear cancels any Glide load still pending for this view from an earlier binding, so
            // a late result cannot replace the placeholder set next.
            Glide.with(holder.itemView.context).clear(holder.ivIcon)
            holder.ivIcon.setImageResource(R.drawable.ic_app_placeholder)
        }

        holder.itemView.setOnClickListener {
            onItemClick(app)
        }
    }

    override fun getItemCount(): Int = apps.size
}
