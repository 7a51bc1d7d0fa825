/*
 * Hand-written binding for the detail screen. inflate inflates fragment_app_detail and passes its
 * root to the private constructor, whose property initializers then look up each child once by id.
 * The root must be a ScrollView or the cast in inflate throws. An id missing from the layout makes
 * findViewById return null, which fails the non-null property while it is being set.
 */
package net.telrinix.app.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import net.telrinix.app.R

/** View binding for fragment_app_detail.xml. */
class FragmentAppDetailBinding private constructor(val root: ScrollView) {
    val btnBack: Button = root.findViewById(R.id.btnBack)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val ivAppIcon: ImageView = root.findViewById(R.id.ivAppIcon)
    val tvAppName: TextView = root.findViewById(R.id.tvAppName)
    val tvVersion: TextView = root.findViewById(R.id.tvVersion)
    val tvCategory: TextView = root.findViewById(R.id.tvCategory)
    val tvDownloads: TextView = root.findViewById(R.id.tvDownloads)
    val btnDownload: Button = root.findViewById(R.id.btnDownload)
    val tvDescription: TextView = root.findViewById(R.id.tvDescription)
    val tvTutorialsLabel: TextView = root.findViewById(R.id.tvTutorialsLabel)
    val llTutorials: LinearLayout = root.findViewById(R.id.llTutorials)

    companion object {
        // With attachToParent true and a parent given, LayoutInflater returns the parent rather
        // than the inflated root, so the ScrollView cast holds only when attachToParent is false
        // or parent is null.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentAppDetailBinding(inflater.inflate(R.layout.fragment_app_detail, parent, attachToParent) as ScrollView)
    }
}
