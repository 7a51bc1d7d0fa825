/*
 * Shows one gradient card per section, with its name, its app count and a row of up to three icon
 * thumbnails built at bind time. submit replaces the whole section list and redraws every card.
 * Tapping a card passes its section to the constructor callback. On every bind, the thumbnails
 * from the card's previous binding are removed and new ImageViews are created.
 */
package net.telrinix.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import net.telrinix.app.R
import net.telrinix.app.models.AppSection

/**
 * بطاقات الفئات الملوّنة: عنوان + عدد + معاينة صغيرة
 * لأيقونات أول 3 تطبيقات.
 */
class CategoryCardsAdapter(
    private val onCategoryClick: (AppSection) -> Unit
) : RecyclerView.Adapter<CategoryCardsAdapter.Holder>() {

    /**
     * Owned by the adapter and replaced only through submit, which copies the caller's list.
     */
    private val sections = mutableListOf<AppSection>()

    // تدرجات جاهزة تتناوب على البطاقات
    private val gradients = intArrayOf(
        R.drawable.gradient_blue, R.drawable.gradient_orange, R.drawable.gradient_red,
        R.drawable.gradient_green, R.drawable.gradient_purple
    )

    fun submit(list: List<AppSection>) {
        sections.clear(); sections.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category_card, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(h: Holder, pos: Int) {
        val section = sections[pos]
        val ctx = h.itemView.context

        // تدرّج مختلف لكل بطاقة
        h.root.setBackgroundResource(gradients[pos % gradients.size])

        h.tvName.text = section.name
        // The count is the size of the whole section, not just the up to three apps previewed.
        h.tvCount.text = "${section.apps.size} تطبيقًا"

        // معاينة أيقونات أول 3 تطبيقات
        h.iconsPreview.removeAllViews()
        // Sizes are converted from dp to whole pixels; at density 2.0, 36dp becomes 72px and 4dp
        // becomes 8px.
        val sizePx = (36 * ctx.resources.displayMetrics.density).toInt()
        val marginPx = (4 * ctx.resources.displayMetrics.density).toInt()
        // A section with fewer than three apps shows that many icons, and an empty section shows
        // none.
        section.apps.take(3).forEach { app ->
            val iv = ImageView(ctx).apply {
                // Every thumbnail, the first included, gets the start margin.
                layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply { marginStart = marginPx }
                setBackgroundResource(R.drawable.bg_app_chip)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            Glide.with(ctx).load(app.getFullIconUrl("https://cdn.example/uploads/"))
                .placeholder(R.drawable.ic_app_placeholder).error(R.drawable.ic_app_placeholder).into(iv)
            h.iconsPreview.addView(iv)
        }

        h.itemView.setOnClickListener { onCategoryClick(section) }
    }

    override fun getItemCount() = sections.size

    inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val root: View = v.findViewById(R.id.cardRoot)
        val tvName: TextView = v.findViewById(R.id.tvCatName)
        val tvCount: TextView = v.findViewById(R.id.tvCatCount)
        val iconsPreview: LinearLayout = v.findViewById(R.id.iconsPreview)
    }
}
