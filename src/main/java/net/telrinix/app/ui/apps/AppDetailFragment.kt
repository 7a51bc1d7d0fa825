/*
 * Shows one app's details fetched from the server, lists its tutorials as tappable cards, and
 * starts a download when the button is pressed. onViewCreated reads the app id and calls
 * loadAppDetails, which fills the views and keeps the result in loadedApp. startDownload later
 * asks the server for a download URL and passes it to downloadFile. Only if downloadFile succeeds
 * is the app recorded, using loadedApp. Both network calls run in the view's lifecycle scope, and
 * the binding is cleared in onDestroyView, so views are touched only while the view exists.
 */
package net.telrinix.app.ui.apps

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import com.bumptech.glide.Glide

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import net.telrinix.app.R
import net.telrinix.app.api.RetrofitClient
import net.telrinix.app.databinding.FragmentAppDetailBinding
import net.telrinix.app.models.AppDetail
import net.telrinix.app.models.AppItem
import net.telrinix.app.models.AppTutorial
import net.telrinix.app.models.DownloadRequest
import net.telrinix.app.utils.DeviceUtils
import net.telrinix.app.utils.DownloadsManager
import net.telrinix.app.utils.SessionManager

class AppDetailFragment : Fragment() {

    private var _binding: FragmentAppDetailBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so every use must happen while
     * the view exists.
     */
    private val binding get() = _binding!!
    private lateinit var session: SessionManager
    /**
     * Stays 0 when no usable id was passed, and 0 means no details are requested.
     */
    private var appId = 0
    // آخر تفاصيل تم تحميلها للتطبيق — تُمرَّر لإضافة العملية إلى سجلّ التحميلات.
    private var loadedApp: AppDetail? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAppDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        session = SessionManager(requireContext())

        binding.btnBack.setOnClickListener { findNavController().navigateUp() }

        // A missing arguments bundle and a missing key both give 0. Any non-positive id skips
        // loading, but the download button is still wired below either way.
        appId = arguments?.getInt("app_id", 0) ?: 0
        if (appId > 0) loadAppDetails()

        binding.btnDownload.setOnClickListener { startDownload() }
    }

    private fun loadAppDetails() {
        binding.progressBar.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The session's bearer token and the app id are the only inputs; the response
                // wraps the details in body().data.
                val response = RetrofitClient.api.getAppDetails(session.getBearerToken(), appId)
                // A non-success status or a null data field leaves the views as inflated and shows
                // no toast; only a thrown exception reaches the error toast.
                if (response.isSuccessful && response.body()?.data != null) {
                    val app = response.body()!!.data!!
                    loadedApp = app
                    // Each text falls back in order, for example displayName, then appName, and
                    // category falls back to a fixed label.
                    binding.tvAppName.text = app.displayName ?: app.appName
                    // الوصف المعروض، وإلا الوصف الأصلي
                    binding.tvDescription.text = app.displayDescription ?: app.description ?: ""
                    binding.tvVersion.text = "الإصدار ${app.version}"
                    binding.tvCategory.text = app.category ?: "عام"
                    binding.tvDownloads.text = "${app.downloadCount} تحميل"
                    // قسم شروحات التطبيق (فيديو/صورة) — يظهر فقط إن وُجدت شروحات
                    renderTutorials(app.tutorials ?: emptyList())
                    // Load icon
                    val iconUrl = app.iconUrl
                    // A value starting with "http" (which also covers https) is loaded as is; any
                    // other non-empty value is treated as a file name under the uploads icon path.
                    if (!iconUrl.isNullOrEmpty()) {
                        Glide.with(requireContext())
                            .load(if (iconUrl.startsWith("http")) iconUrl else "https://files.example/uploads/icons/$iconUrl")
                            .into(binding.ivAppIcon)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation when the view is destroyed is not reported to the
                // user as a load failure.
                throw e
            } catch (e: Exception) {
                Toast.makeText(requireContext(), "تعذر تحميل التفاصيل", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success, on a failed response and on an error alike, so the spinner
                // never stays visible.
                binding.progressBar.visibility = View.GONE
            }
        }
    }

    /** يرسم قسم "شروحات التطبيق": بطاقة لكل شرح (فيديو/صورة) تفتح رابطه عند الضغط عليها. */
    private fun renderTutorials(tutorials: List<AppTutorial>) {
        val container = binding.llTutorials
        // Clears earlier cards so a repeated render does not stack duplicates.
        container.removeAllViews()
        if (tutorials.isEmpty()) {
            binding.tvTutorialsLabel.visibility = View.GONE
            container.visibility = View.GONE
            return
        }
        binding.tvTutorialsLabel.visibility = View.VISIBLE
        container.visibility = View.VISIBLE
        val dp = resources.displayMetrics.density
        // Converts dp to whole pixels by truncation; for example, 12dp at density 2.75 gives 33.0,
        // then 33 px.
        fun px(v: Float) = (v * dp).toInt()

        for (t in tutorials) {
            // Only a kind equal to "image", ignoring case, counts as an image; every other value
            // gets the video icon, colours and labels.
            val isImage = t.kind.equals("image", ignoreCase = true)

            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(px(12f), px(12f), px(12f), px(12f))
                background = GradientDrawable().apply {
                    cornerRadius = 16f * dp
                    setColor(Color.parseColor("#141A2E"))
                    setStroke(px(1f), Color.parseColor("#1E2740"))
                }
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = px(10f) }
                // The whole row is the tap target, so a tap anywhere on the card opens that
                // tutorial.
                isClickable = true
                setOnClickListener { openTutorial(t) }
            }

            // أيقونة الفيديو / الصورة (بخلفية ملوّنة)
            val iconBadge = ImageView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(px(58f), px(44f))
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                background = GradientDrawable().apply {
                    cornerRadius = 11f * dp
                    setColor(Color.parseColor(if (isImage) "#1B2E44" else "#3A1C22"))
                }
                setImageResource(if (isImage) R.drawable.ic_image_tut else R.drawable.ic_play_tut)
                setColorFilter(Color.parseColor(if (isImage) "#7DC4FF" else "#FF8080"))
            }

            val textCol = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                // A width of 0 with weight 1 makes the text column take all the row width left
                // after the badge.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginStart = px(12f) }
            }
            textCol.addView(TextView(requireContext()).apply {
                // A null or blank title falls back to a generic label chosen by kind.
                text = t.title?.takeIf { it.isNotBlank() } ?: if (isImage) "صورة شرح" else "فيديو شرح"
                textSize = 14f
                setTextColor(Color.parseColor("#E8E8F0"))
                maxLines = 2
            })
            textCol.addView(TextView(requireContext()).apply {
                text = if (isImage) "اضغط للعرض" else "اضغط للتشغيل"
                textSize = 11.5f
                setTextColor(Color.parseColor("#7E8AA3"))
                setPadding(0, px(3f), 0, 0)
            })

            row.addView(iconBadge)
            row.addView(textCol)
            container.addView(row)
        }
    }

    private fun openTutorial(t: AppTutorial) {
        // الفيديو والصورة يُفتحان عبر الرابط الخارجي مباشرةً.
        val url = t.url.orEmpty().trim()
        // A null, empty or whitespace-only URL makes the tap do nothing, with no message.
        if (url.isEmpty()) return
        // The catch covers the case where no installed app can handle the URI, which would
        // otherwise crash on startActivity.
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "تعذّر فتح الشرح", Toast.LENGTH_SHORT).show()
        }
    }

    private fun startDownload() {
        // Disabled until the request finishes so repeated taps cannot send parallel download
        // requests; the finally block below restores it.
        binding.btnDownload.isEnabled = false
        binding.btnDownload.text = "جاري التحميل..."
        
        // The request carries the app id together with the device model and Android version from
        // DeviceUtils.
        val request = DownloadRequest(
            appId = appId,
            deviceModel = DeviceUtils.getDeviceModel(),
            deviceVersion = DeviceUtils.getAndroidVersion()
        )

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = RetrofitClient.api.downloadApp(session.getBearerToken(), request)
                // Both the HTTP status and the body's success flag must hold. A success with a
                // null or empty downloadUrl starts nothing and shows no toast.
                if (response.isSuccessful && response.body()?.success == true) {
                    val downloadUrl = response.body()!!.downloadUrl
                    if (!downloadUrl.isNullOrEmpty()) {
                        // Use absolute URL if it's relative
                        val finalUrl = if (downloadUrl.startsWith("http")) downloadUrl else "https://files.example/uploads/${downloadUrl.trimStart('/')}"
                        // Enqueued before recording, and the record is written only when the
                        // enqueue succeeded and details were loaded earlier.
                        // إضافة العملية إلى سجلّ التحميلات
                        if (downloadFile(finalUrl)) loadedApp?.let { a ->
                            DownloadsManager.record(
                                requireContext(),
                                AppItem(
                                    id = a.id,
                                    appName = a.displayName ?: a.appName,
                                    description = a.displayDescription ?: a.description,
                                    version = a.version,
                                    iconUrl = a.iconUrl,
                                    apkSize = a.apkSize,
                                    category = a.category,
                                    downloadCount = a.downloadCount
                                )
                            )
                        }
                    }
                } else {
                    // Covers both a non-success status and a body whose success flag is not true.
                    Toast.makeText(requireContext(), "فشل بدء التحميل", Toast.LENGTH_SHORT).show()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(requireContext(), "خطأ في الاتصال", Toast.LENGTH_SHORT).show()
            } finally {
                // Restores the button after every outcome, including errors; the label is reset to
                // the fixed text rather than the one shown before.
                binding.btnDownload.isEnabled = true
                binding.btnDownload.text = "تحميل"
            }
        }
    }

    private fun downloadFile(url: String): Boolean {
        return try {
            // The title passed is whatever the name view currently shows: the loaded name, or the
            // layout's own text if details never loaded.
            DownloadsManager.enqueue(requireContext(), url, binding.tvAppName.text, appId)
            Toast.makeText(requireContext(), "بدأ التحميل", Toast.LENGTH_SHORT).show()
            true
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "فشل التحميل: ${e.message}", Toast.LENGTH_SHORT).show()
            // Returning false tells startDownload to skip writing the downloads record.
            false
        }
    }

    /**
     * Dropping the binding stops the fragment holding views after its view is gone; any later
     * binding access will throw.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
