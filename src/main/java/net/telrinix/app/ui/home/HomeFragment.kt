/*
 * Shows the store home screen. A catalog of AppItem rows is loaded through CatalogCache, and
 * render() splits it into four parts: an installed-with-update list, a hero card plus featured
 * row, a recent-releases row and an older-updates list. Each part is gated by ThemeManager's
 * visible sections and page size. A second request fetches config for a banner carousel, whose
 * dots and timed auto-advance use a main-looper Handler that onResume, onPause, page selection and
 * onDestroyView start and stop. Every download button ends in startDownload, which asks for a
 * link, enqueues it and toasts the outcome, while view state lives in _binding between
 * onCreateView and onDestroyView.
 */
package net.telrinix.app.ui.home

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import net.telrinix.app.R
import net.telrinix.app.adapters.AppRowsAdapter
import net.telrinix.app.adapters.BannersAdapter
import net.telrinix.app.adapters.HorizontalAppsAdapter
import net.telrinix.app.api.RetrofitClient
import net.telrinix.app.databinding.FragmentHomeBinding
import net.telrinix.app.models.AppItem
import net.telrinix.app.models.DownloadRequest
import net.telrinix.app.utils.CatalogCache
import net.telrinix.app.utils.CatalogHttpException
import net.telrinix.app.utils.DeviceUtils
import net.telrinix.app.utils.DownloadsManager
import net.telrinix.app.utils.InstalledApps
import net.telrinix.app.utils.SessionManager
import net.telrinix.app.utils.ThemeManager

class HomeFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView, and the binding getter throws outside
     * that window. The Handler runnable and the animator listener therefore read _binding directly
     * and stop on null.
     */
    private var _binding: FragmentHomeBinding? = null
    private val binding get() = _binding!!
    private lateinit var session: SessionManager

    private lateinit var updatesAdapter: AppRowsAdapter
    private lateinit var myUpdatesAdapter: AppRowsAdapter
    private lateinit var featuredAdapter: HorizontalAppsAdapter
    private lateinit var newAdapter: HorizontalAppsAdapter
    /**
     * Holds the last catalog loaded. render() derives updatesList and newList from it, and
     * loadEverything checks whether it is empty to decide whether a skeleton is needed.
     */
    private var allApps: List<AppItem> = emptyList()
    private var updatesList: List<AppItem> = emptyList()
    private var newList: List<AppItem> = emptyList()
    /**
     * Expand flags toggled by the view-all labels. They are not reset by render(), so a fresh
     * catalog keeps the current expanded or collapsed state.
     */
    private var showAllUpdates = false
    private var showAllNew = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with attachToParent false; the returned root is what the fragment attaches.
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        session = SessionManager(requireContext())
        // The theme must be loaded before any ThemeManager colour is read below and before
        // render() consults visibleSections and itemsPerSection.
        ThemeManager.load(session.getAppConfig()?.theme)

        // Theme the static chrome
        binding.root.setBackgroundColor(ThemeManager.background)
        binding.tvStoreName.setTextColor(ThemeManager.textPrimary)
        binding.tvNewTitle.setTextColor(ThemeManager.textPrimary)
        binding.tvViewAll.setTextColor(ThemeManager.primary)
        (binding.rowUpdatesTitle.getChildAt(0) as? TextView)?.setTextColor(ThemeManager.textPrimary)
        binding.tvStoreName.text = session.getAppConfig()?.appName ?: "متجر التطبيقات"
        // Every item click routes through openDetail with the app id. Download clicks launch in
        // the view lifecycle scope, so they are cancelled along with the view.
        featuredAdapter = HorizontalAppsAdapter { app -> openDetail(app.id) }
        newAdapter = HorizontalAppsAdapter { app -> openDetail(app.id) }
        updatesAdapter = AppRowsAdapter(
            onItemClick = { app -> openDetail(app.id) },
            onDownloadClick = { app -> viewLifecycleOwner.lifecycleScope.launch { runUpdateAction(app) } }
        )

        binding.rvFeatured.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding.rvFeatured.adapter = featuredAdapter
        binding.rvNew.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding.rvNew.adapter = newAdapter
        binding.rvUpdates.layoutManager = LinearLayoutManager(requireContext())
        binding.rvUpdates.adapter = updatesAdapter
        myUpdatesAdapter = AppRowsAdapter(
            onItemClick = { app -> openDetail(app.id) },
            onDownloadClick = { app -> viewLifecycleOwner.lifecycleScope.launch { runMyUpdateAction(app) } }
        )
        binding.rvMyUpdates.layoutManager = LinearLayoutManager(requireContext())
        binding.rvMyUpdates.adapter = myUpdatesAdapter
        binding.tvMyUpdatesTitle.setTextColor(ThemeManager.textPrimary)
        // A base URL ending in "api/" loses that suffix, and each banner image path is appended to
        // what remains.
        val imageBase = RetrofitClient.baseUrl.removeSuffix("api/")
        bannersAdapter = BannersAdapter({ image -> imageBase + image }) { appId -> openDetail(appId) }
        binding.bannerPager.adapter = bannersAdapter
        // Subtle depth transform for the banner carousel
        binding.bannerPager.setPageTransformer { page, position ->
            val abs = abs(position)
            page.scaleY = 1f - 0.06f * abs
            page.alpha = 1f - 0.25f * abs
        }
        // Any page change, manual or automatic, moves the highlighted dot and restarts the
        // countdown, so a swipe gives the newly shown banner a full interval.
        binding.bannerPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateBannerDots(position)
                bannerHandler.removeCallbacks(bannerAutoScroll)
                bannerHandler.postDelayed(bannerAutoScroll, BANNER_INTERVAL_MS)
            }
        })
        binding.tvViewAll.setOnClickListener {
            showAllUpdates = !showAllUpdates
            renderUpdates()
        }
        binding.tvNewViewAll.setOnClickListener {
            showAllNew = !showAllNew
            renderNew()
        }
        // Reads only the locally stored subscriber, so the card is drawn once per view and not
        // redrawn after the catalog loads.
        renderSubscriptionCard()
        binding.btnRetry.setOnClickListener { loadEverything(force = true) }
        binding.swipeRefresh.setOnRefreshListener { loadEverything(force = true) }
        // Runs a non-forced first load, so a cached catalog can paint before any network call.
        loadEverything()
    }

    /**
     * force is true for the retry button and pull-to-refresh, which skip the cache shortcut and
     * ask CatalogCache.get to refresh. Without force, a cached catalog renders at once and the
     * method returns early when banners already exist. Otherwise the catalog is requested again
     * and config is fetched for banners.
     */
    private fun loadEverything(force: Boolean = false) {
        // Instant paint from the shared catalog cache: synchronous, no
        // skeleton. A forced refresh skips this short-circuit.
        val cached = CatalogCache.cached()
        if (cached != null && !force) {
            allApps = cached.apps
            hideError()
            render()
            showSkeleton(false)
            binding.swipeRefresh.isRefreshing = false
            // bannerCount is zero on a new view because onDestroyView resets it, so returning here
            // would leave a cached catalog without its carousel.
            if (bannerCount > 0) return
            // No banners yet: fall through to the network fetch.
        } else if (allApps.isEmpty()) {
            // Skeleton only while nothing is on screen yet.
            showSkeleton(true)
        }
        hideError()
        // The config request runs after the catalog attempt whether that attempt succeeded or
        // failed, because the catch blocks do not leave the coroutine.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                allApps = CatalogCache.get(session.getBearerToken(), forceRefresh = force).apps
                render()
            } catch (e: CatalogHttpException) {
                showError("فشل تحميل التطبيقات (رمز ${e.code})")
            } catch (e: Exception) {
                showError("تعذر الاتصال بالسيرفر\n${e.javaClass.simpleName}: ${e.message ?: ""}")
            } finally {
                showSkeleton(false)
                binding.swipeRefresh.isRefreshing = false
            }

            // Banners + store name from config. Load failures are ignored.
            try {
                // A null body ends the coroutine without touching banners or the store name.
                val config = RetrofitClient.api.getConfig(session.getDistributorId()).body() ?: return@launch
                // Banners with an empty image string are dropped and bannerCount counts only the
                // rest, so the auto-scroll modulo and the dots match the adapter's pages.
                val filled = config.banners?.filter { it.image.isNotEmpty() } ?: emptyList()
                bannerCount = filled.size
                if (filled.isNotEmpty()) {
                    binding.bannerContainer.isVisible = true
                    bannersAdapter.submit(filled)
                    buildBannerDots(filled.size)
                    startBannerAutoScroll()
                } else {
                    binding.bannerContainer.isGone = true
                    binding.bannerDots.isGone = true
                }
                config.appName?.takeIf { it.isNotEmpty() }?.let { binding.tvStoreName.text = it }
            } catch (_: Exception) {}
        }
    }

    /** Parse a "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd") value, or null when
     *  it's blank / a "0000-00-00 ..." placeholder / unparseable. */
    private fun parseDate(value: String?): Long? {
        // Values starting with "0000" are rejected before parsing, so they count as undated.
        if (value.isNullOrBlank() || value.startsWith("0000")) return null
        // A value lacking the time part makes the full format throw and falls through to the
        // date-only format. A value that neither format reads yields null.
        return try { dateTimeFmt.parse(value)?.time }
        catch (_: Exception) {
            try { dateOnlyFmt.parse(value)?.time } catch (_: Exception) { null }
        }
    }

    /**
     * An app without a usable added date is never new. The window is inclusive, so an app added
     * exactly 14 days ago still counts.
     */
    private fun isNewApp(app: AppItem, now: Long): Boolean {
        val added = parseDate(app.addedAt) ?: return false
        return now - added <= NEW_WINDOW_MS
    }

    private fun render() {
        // sec names the home sections the theme enables, and pageSize caps each collapsed row.
        val sec = ThemeManager.visibleSections()
        val pageSize = ThemeManager.itemsPerSection()
        val now = System.currentTimeMillis()
        // One readable added date anywhere switches both the new and the updates lists to
        // date-based filtering. With none, both fall back to the undated orderings below.
        val hasDates = allApps.any { parseDate(it.addedAt) != null }

        // My Updates: installed on this phone but an update is available.
        // Always shown when non-empty — regardless of the home-screen sections.
        val mine = allApps.filter { app ->
            InstalledApps.isUpdateAvailable(
                InstalledApps.installedVersion(requireContext(), app.bundleId), app.version
            )
        }
        val showMine = mine.isNotEmpty()
        binding.tvMyUpdatesTitle.isVisible = showMine
        binding.rvMyUpdates.isVisible = showMine
        if (showMine) myUpdatesAdapter.submit(mine)
        // Featured: the top-ranked app is the hero; the next ones fill the row.
        val showFeatured = "featured" in sec && allApps.isNotEmpty()
        // The whole catalog is ranked by downloadCount in descending order, even when featured is
        // hidden. The first app becomes the hero and drop(1) keeps it out of the row, so with
        // pageSize 5 the row holds ranks 2 to 6.
        val ranked = allApps.sortedByDescending { it.downloadCount }
        renderHero(if (showFeatured) ranked.firstOrNull() else null)
        val featured = ranked.drop(1).take(pageSize)
        binding.rvFeatured.isVisible = showFeatured && featured.isNotEmpty()
        // When featured is hidden, the adapter keeps its previous items but the row is not
        // visible.
        if (showFeatured) featuredAdapter.submit(featured)
        // New Releases: apps added within the last 14 days, newest first.
        // Zero-date rows ("0000-00-00 00:00:00") are never shown here. If no
        // app has an added_at date at all, fall back to showing everything.
        newList = if (hasDates)
            allApps.filter { isNewApp(it, now) }
                .sortedWith { a, b -> (parseDate(b.addedAt) ?: 0L).compareTo(parseDate(a.addedAt) ?: 0L) }
        else allApps.sortedByDescending { it.id } // no dates: highest id first
        val showNew = "new_releases" in sec && newList.isNotEmpty()
        binding.rowNewTitle.isVisible = showNew
        binding.rvNew.isVisible = showNew
        // renderNew reapplies showAllNew and the page cap; the view-all label also calls it
        // directly.
        if (showNew) renderNew()

        // Latest Updates: everything that is not new anymore,
        // most recently updated first.
        updatesList = if (hasDates)
            // This is the exact complement of the new list, including undated apps. An unreadable
            // updatedAt compares as 0 and sorts last.
            allApps.filter { !isNewApp(it, now) }
                .sortedWith { a, b -> (parseDate(b.updatedAt) ?: 0L).compareTo(parseDate(a.updatedAt) ?: 0L) }
        else allApps // no dates at all → show all in the existing order
        val showUpdates = "latest_updates" in sec && updatesList.isNotEmpty()
        binding.rowUpdatesTitle.isVisible = showUpdates
        binding.rvUpdates.isVisible = showUpdates
        if (showUpdates) renderUpdates()
    }

    // ── Subscription card ───────────────────────────────────────────────────
    // Days remaining until subscription_end; card hidden unless the
    // subscription is active with a valid end date.
    private fun renderSubscriptionCard() {
        // The card needs a subscriber, an "active" status and a parseable subscriptionEnd; if any
        // of these is missing, the card is hidden.
        val sub = session.subscriber
        val end = parseDate(sub?.subscriptionEnd)
        if (sub == null || sub.subscriptionStatus != "active" || end == null) {
            binding.cardSubscription.isGone = true
            return
        }
        // Counts whole days left, truncated, plus one. For example, 2.5 days before the end gives
        // 2 + 1 = 3, which falls in the 3..10 wording.
        val days = ((end - System.currentTimeMillis()) / 86_400_000L).toInt() + 1
        if (days < 0) { binding.cardSubscription.isGone = true; return }
        binding.cardSubscription.isVisible = true
        binding.tvSubStatus.text = "اشتراكك فعّال"
        binding.tvSubStatus.setTextColor(ThemeManager.textPrimary)
        binding.ivSubIcon.setColorFilter(ThemeManager.primary)
        // Five text variants are chosen by days: 0, 1 and 2 each have their own wording, 3 to 10
        // share one form and anything larger uses another.
        binding.tvSubDays.text = when {
            days == 0 -> "ينتهي اشتراكك اليوم"
            days == 1 -> "باقي يوم واحد على انتهاء الاشتراك"
            days == 2 -> "باقي يومان على انتهاء الاشتراك"
            days in 3..10 -> "باقي $days أيام على انتهاء الاشتراك"
            else -> "باقي $days يوماً على انتهاء الاشتراك"
        }
        // The last week goes red.
        binding.tvSubDays.setTextColor(
            if (days <= 7) 0xFFE24B4A.toInt() else ThemeManager.textSecondary
        )
    }

    /**
     * Shows the first pageSize items unless expanded, and hides the label when everything fits.
     * With pageSize 5 and 12 items, 5 rows show and the label carries the count 12.
     */
    private fun renderUpdates() {
        val pageSize = ThemeManager.itemsPerSection()
        val shown = if (showAllUpdates) updatesList else updatesList.take(pageSize)
        updatesAdapter.submit(shown)
        val hasMore = updatesList.size > pageSize
        binding.tvViewAll.isVisible = hasMore
        binding.tvViewAll.text =
            if (showAllUpdates) "عرض أقل" else "عرض الكل (${updatesList.size})"
    }

    /**
     * Applies the same paging rule as renderUpdates, using newList with its own label and flag.
     */
    private fun renderNew() {
        val pageSize = ThemeManager.itemsPerSection()
        val shown = if (showAllNew) newList else newList.take(pageSize)
        newAdapter.submit(shown)
        val hasMore = newList.size > pageSize
        binding.tvNewViewAll.isVisible = hasMore
        binding.tvNewViewAll.text =
            if (showAllNew) "عرض أقل" else "عرض الكل (${newList.size})"
    }

    // ── Banners: dots + 4s auto-scroll ──────────────────────────────────────
    private var bannerCount = 0
    private val bannerHandler = Handler(Looper.getMainLooper())
    /**
     * Advances one page and wraps: with 3 banners, item 2 moves to (2 + 1) % 3 = 0. It reposts
     * itself only while more than one banner exists, and stops once the view binding is gone.
     */
    private val bannerAutoScroll = object : Runnable {
        override fun run() {
            val b = _binding ?: return
            if (bannerCount > 1) {
                b.bannerPager.currentItem = (b.bannerPager.currentItem + 1) % bannerCount
                bannerHandler.postDelayed(this, BANNER_INTERVAL_MS)
            }
        }
    }

    /**
     * Rebuilds the dot row from scratch, and zero or one banner hides it. Each dot is a 6 dp
     * square with 3 dp side margins, so at density 2 it is 12 px wide with 6 px on each side.
     */
    private fun buildBannerDots(count: Int) {
        binding.bannerDots.removeAllViews()
        if (count <= 1) { binding.bannerDots.isGone = true; return }
        binding.bannerDots.isVisible = true
        val d = resources.displayMetrics.density
        repeat(count) {
            val dot = View(requireContext())
            dot.layoutParams = ViewGroup.MarginLayoutParams(
                (6 * d).toInt(), (6 * d).toInt()
            ).apply { marginStart = (3 * d).toInt(); marginEnd = (3 * d).toInt() }
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x33000000)
            }
            binding.bannerDots.addView(dot)
        }
        // Highlights whichever page is current, because the pager may not be on item 0 when the
        // dots are rebuilt.
        updateBannerDots(binding.bannerPager.currentItem)
    }

    /**
     * Resizes and recolours every dot. The selected dot stretches to 16 dp wide and takes the
     * theme's primary colour, while the rest return to 6 dp. The 3 dp corner radius on a 6 dp
     * height fully rounds the ends.
     */
    private fun updateBannerDots(selected: Int) {
        val d = resources.displayMetrics.density
        for (i in 0 until binding.bannerDots.childCount) {
            val dot = binding.bannerDots.getChildAt(i)
            val active = i == selected
            dot.layoutParams = (dot.layoutParams as ViewGroup.MarginLayoutParams).apply {
                width = ((if (active) 16 else 6) * d).toInt()
                height = (6 * d).toInt()
            }
            dot.background = GradientDrawable().apply {
                cornerRadius = 3 * d
                setColor(if (active) ThemeManager.primary else 0x33000000)
            }
        }
    }

    /**
     * Clears any pending tick before posting, so repeated calls from onResume and loadEverything
     * leave a single timer.
     */
    private fun startBannerAutoScroll() {
        bannerHandler.removeCallbacks(bannerAutoScroll)
        if (bannerCount > 1) bannerHandler.postDelayed(bannerAutoScroll, BANNER_INTERVAL_MS)
    }

    override fun onResume() {
        super.onResume()
        startBannerAutoScroll()
    }

    /**
     * Stops advancing while the fragment is not resumed, and onResume restarts it.
     */
    override fun onPause() {
        super.onPause()
        bannerHandler.removeCallbacks(bannerAutoScroll)
    }

    // ── Skeleton loader with a soft alpha pulse ─────────────────────────────
    private var skeletonPulse: ValueAnimator? = null

    /**
     * Does nothing without a view. Showing starts an endless 700 ms alpha pulse between 0.45 and 1
     * that reverses each cycle, and hiding cancels the pulse and drops the reference.
     */
    private fun showSkeleton(show: Boolean) {
        if (_binding == null) return
        binding.skeletonContainer.isVisible = show
        if (show) {
            skeletonPulse = ValueAnimator.ofFloat(0.45f, 1f).apply {
                duration = 700
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                // Reads _binding so a tick arriving after the view is gone does nothing.
                addUpdateListener { _binding?.skeletonContainer?.alpha = it.animatedValue as Float }
                start()
            }
        } else {
            skeletonPulse?.cancel()
            skeletonPulse = null
        }
    }

    // ── Featured hero card, rendered in the theme ───────────────────────────
    private fun renderHero(app: AppItem?) {
        // A null app, passed when featured is hidden or the catalog is empty, hides the hero card.
        if (app == null) { binding.heroCard.isGone = true; return }
        binding.heroCard.isVisible = true
        // Hero corners follow the theme's card radius, a little rounder.
        val heroRadius = ThemeManager.cornerRadiusPx(requireContext()).coerceAtLeast(12f)
        binding.heroCard.background = GradientDrawable().apply {
            setColor(ThemeManager.primary) // hero cards follow the theme
            cornerRadius = heroRadius * 1.3f
        }
        binding.tvHeroBadge.setTextColor(ThemeManager.primary)
        binding.tvHeroBadge.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 20 * resources.displayMetrics.density
        }
        binding.tvHeroName.text = app.appName
        binding.tvHeroName.setTextColor(Color.WHITE)
        binding.tvHeroMeta.text = "v${app.version} · ${app.getFormattedSize()} · ${app.downloadCount} تحميل"
        binding.tvHeroMeta.setTextColor(0xB3FFFFFF.toInt())
        binding.btnHeroGet.setTextColor(ThemeManager.primary)
        binding.btnHeroGet.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 50 * resources.displayMetrics.density
        }
        Glide.with(this).load(app.getFullIconUrl("https://store.example/uploads/"))
            .placeholder(R.drawable.ic_app_placeholder).into(binding.ivHeroIcon)

        // Both listeners are replaced on every render, so they always act on the current hero app.
        binding.heroCard.setOnClickListener { openDetail(app.id) }
        binding.btnHeroGet.setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch { runHeroAction(app) }
        }
    }

    // ── Get buttons: the same download as the detail screen's button ────────
    private suspend fun runUpdateAction(app: AppItem) = startDownload(app)

    /**
     * Each of these wrappers passes the app to startDownload unchanged.
     */
    private suspend fun runMyUpdateAction(app: AppItem) = startDownload(app)

    private suspend fun runHeroAction(app: AppItem) = startDownload(app)

    /** Asks the store for the link, enqueues it with DownloadManager and records the app in the history. */
    private suspend fun startDownload(app: AppItem) {
        // Read before the request so the toast has a context. If the fragment is detached,
        // requireContext throws before anything is sent.
        val ctx = requireContext()
        // message holds the toast text. It is null when the store reports success but gives no
        // link, and then no toast is shown.
        val message = try {
            val request = DownloadRequest(app.id, DeviceUtils.getDeviceModel(), DeviceUtils.getAndroidVersion())
            val response = RetrofitClient.api.downloadApp(session.getBearerToken(), request)
            val body = response.body()
            val link = body?.downloadUrl
            // A failed HTTP status or a success flag other than true gives the failure message,
            // even if a link is present.
            if (!response.isSuccessful || body?.success != true) "فشل بدء التحميل"
            else if (link.isNullOrEmpty()) null
            else {
                // A link without an http prefix is treated as a relative path: its leading slashes
                // are trimmed and it is appended to a fixed files base.
                val url = if (link.startsWith("http")) link else "https://files.example/uploads/${link.trimStart('/')}"
                try {
                    // record runs only after enqueue returns. If enqueue throws, the app is not
                    // added to the history and the exception message is toasted.
                    DownloadsManager.enqueue(ctx, url, app.appName, app.id)
                    DownloadsManager.record(ctx, app)
                    "بدأ التحميل"
                } catch (e: Exception) {
                    "فشل التحميل: ${e.message}"
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation of the view scope propagates instead of becoming a
            // connection-error toast.
            throw e
        } catch (e: Exception) {
            "خطأ في الاتصال"
        }
        message?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
    }

    private fun openDetail(appId: Int) {
        // The detail screen receives the id under the "app_id" key.
        findNavController().navigate(R.id.appDetailFragment, bundleOf("app_id" to appId))
    }

    /**
     * The error text and retry button appear together, and hideError removes both.
     */
    private fun showError(msg: String) {
        binding.tvError.text = msg
        binding.tvError.isVisible = true
        binding.btnRetry.isVisible = true
    }

    private fun hideError() {
        binding.tvError.isGone = true
        binding.btnRetry.isGone = true
    }

    /**
     * Cancels the pulse and any pending banner ticks before the binding is cleared, because both
     * act on the old view.
     */
    override fun onDestroyView() {
        skeletonPulse?.cancel()
        skeletonPulse = null
        bannerHandler.removeCallbacks(bannerAutoScroll)
        // The next view starts with an empty banner adapter, so its banners must be fetched again.
        bannerCount = 0
        super.onDestroyView()
        _binding = null
    }

    companion object {
        /** Banner auto-slide interval. */
        private const val BANNER_INTERVAL_MS = 4000L
        private const val NEW_WINDOW_DAYS = 14L
        /**
         * The window is 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms, and the Long operand keeps
         * the product in Long.
         */
        private const val NEW_WINDOW_MS = NEW_WINDOW_DAYS * 24 * 60 * 60 * 1000
    }

    // Full datetime, with a date-only fallback.
    private val dateTimeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * Together with dateTimeFmt, these are per-instance formats used only by parseDate. Locale.US
     * keeps digit parsing independent of the device locale.
     */
    private val dateOnlyFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    // Banner carousel adapter
    private lateinit var bannersAdapter: BannersAdapter
}
