/*
 * Runs the home screen against the StoreServer and checks each of its states: an HTTP error and an
 * unreachable server with retry and pull-to-refresh, distributor banners and store name, a saved
 * theme's sections and page size, update rows for installed apps, favourites, the subscription
 * card, and downloads from rows and the hero card. Session values go into the session preferences
 * before launch, as a sign-in would leave them.
 */
package net.telrinix.app

import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import net.telrinix.stubs.StoreServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    @Test fun httpFailureShowsCodeAndRetryReloads() {
        // The server is expected to reject the token "expired" with 401, and the error message
        // carries that code.
        session().edit().putString("token", "expired").commit()
        launch()
        waitFor("error") { shown(R.id.tvError) }
        assertEquals("فشل تحميل التطبيقات (رمز 401)", text(R.id.tvError))
        assertTrue(shown(R.id.btnRetry))
        // Retry must fetch again: nothing was cached after the failure, since CatalogCache only
        // stores a successful body.
        session().edit().putString("token", "demo-token").commit()
        view<View>(R.id.btnRetry).performClick()
        waitFor("catalog") { shown(R.id.heroCard) }
        assertFalse(shown(R.id.tvError))
    }

    @Test fun serverDownShowsConnectionMessageAndRefreshesReloadByForce() {
        launch()
        waitFor("catalog") { shown(R.id.heroCard) }
        // The port is parsed from server.url, e.g. a URL ending ":5123/" gives 5123, so the
        // restarted server listens where the app already points.
        val port = server.url.substringAfterLast(':').trim('/').toInt()
        server.stop()
        // SwipeRefreshLayout keeps its listener in the private mListener field. Calling onRefresh
        // on it acts like a pull-to-refresh, and it must fetch past the cached catalog, because
        // the error only appears if the app tries the stopped server.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(view(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("error") { shown(R.id.tvError) }
        // A connection failure gets a message starting with this text instead of an HTTP code.
        assertTrue(text(R.id.tvError).startsWith("تعذر الاتصال بالسيرفر"))
        // A new server on the same port; retry then has to reload, hiding the error and showing
        // the hero app again.
        server = StoreServer(port)
        view<View>(R.id.btnRetry).performClick()
        waitFor("reload") { !shown(R.id.tvError) }
        assertEquals("Quran Reader", text(R.id.tvHeroName))
    }

    @Test fun distributorConfigGivesBannersAndStoreName() {
        // Distributor 7 is expected to bring a config with a store name and three banners.
        session().edit().putInt("distributor_id", 7).commit()
        launch()
        waitFor("banners") { shown(R.id.bannerContainer) }
        assertEquals("Telrinix Store", text(R.id.tvStoreName))
        // One dot per banner.
        assertEquals(3, view<android.view.ViewGroup>(R.id.bannerDots).childCount)
        // ViewPager2's first child is its inner RecyclerView, which holds the page holders.
        val pages = view<ViewPager2>(R.id.bannerPager).getChildAt(0) as RecyclerView
        pages.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("detail") { activity.findViewById<TextView>(R.id.tvAppName)?.text == "Notes Pro" }
        view<View>(R.id.btnBack).performClick()
        waitFor("banners again") { shown(R.id.bannerContainer) }
        // After returning from detail, the pager still holds all three banners.
        assertEquals(3, view<ViewPager2>(R.id.bannerPager).adapter!!.itemCount)
    }

    @Test fun savedThemeSetsSectionsAndPageSize() {
        // Keys are snake_case, as the shared Gson expects, so items_per_section fills
        // itemsPerSection. This theme leaves out new_releases, so rvNew is hidden, and 2 items per
        // section shortens each list.
        session().edit().putString("app_config", """{"theme":{"primary":"#00897B","sections":["featured","latest_updates"],"items_per_section":2}}""").commit()
        launch()
        awaitHome()
        assertFalse(shown(R.id.rvNew))
        assertEquals("Quran Reader", text(R.id.tvHeroName))
        // 0xFF00897B is the saved primary with full alpha, and the hero card's GradientDrawable is
        // expected to be filled with it.
        assertEquals(0xFF00897B.toInt(), (view<View>(R.id.heroCard).background as GradientDrawable).color!!.defaultColor)
        // Featured and Latest Updates each show two apps, but in different orders.
        assertEquals(listOf("Weather", "Notes"), names(R.id.rvFeatured))
        assertEquals(listOf("Notes", "Weather"), names(R.id.rvUpdates))
        // The link shows the full count of five while only two apps are listed.
        assertEquals("عرض الكل (5)", text(R.id.tvViewAll))
        // Tapping it expands the list to all five, and the label turns to its collapse text.
        view<View>(R.id.tvViewAll).performClick()
        assertEquals(5, names(R.id.rvUpdates).size)
        assertEquals("عرض أقل", text(R.id.tvViewAll))
    }

    @Test fun myUpdatesListsOlderInstalls() {
        val pm = shadowOf(context.packageManager)
        // Installed versions go through the shadow package manager: Notes and Weather are older
        // than the store's versions, and Quran's 3.0 is not.
        mapOf("com.example.notes" to "2.3.9", "com.example.weather" to "1.9.5", "com.example.quran" to "3.0")
            .forEach { (name, version) -> pm.installPackage(PackageInfo().apply { packageName = name; versionName = version }) }
        launch()
        awaitHome()
        // Only the two older installs appear in the updates list.
        assertEquals(listOf("Notes", "Weather"), names(R.id.rvMyUpdates))
        val notes = row(R.id.rvMyUpdates, "Notes")
        assertEquals("تحديث", notes.findViewById<TextView>(R.id.btnGet).text)
        // The meta text shows the installed version and then the store version, v2.3.9 and v2.4.0.
        assertEquals("مثبّت v2.3.9 ← الجديد v2.4.0", notes.findViewById<TextView>(R.id.tvMeta).text)
        // The button label follows install state: an up-to-date installed app and an app that
        // isn't installed each get a text different from the update label.
        assertEquals("مثبّت", row(R.id.rvUpdates, "Quran Reader").findViewById<TextView>(R.id.btnGet).text)
        assertEquals("تنزيل", row(R.id.rvUpdates, "Recipes").findViewById<TextView>(R.id.btnGet).text)
    }

    @Test fun heartTogglesAndPersists() {
        launch()
        awaitHome()
        // Reads which drawable resource the heart shows. The row is found again each time, because
        // a rebind can swap the view.
        fun heart() = shadowOf((row(R.id.rvUpdates, "Weather").findViewById<ImageView>(R.id.ivFav)).drawable).createdFromResId
        assertEquals(R.drawable.ic_heart_outline, heart())
        row(R.id.rvUpdates, "Weather").findViewById<View>(R.id.ivFav).performClick()
        assertEquals(R.drawable.ic_heart, heart())
        // stopServer and then startServer relaunch the app with a new server and an empty cache.
        // The favourites preferences are left untouched, so the heart must still be filled.
        stopServer(); startServer()
        launch()
        awaitHome()
        assertEquals(R.drawable.ic_heart, heart())
    }

    @Test fun subscriptionCardShowsDaysLeftOnlyWhenActive() {
        // subscription_end is written in this format, relative to the current time.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // daysFromNow is turned into milliseconds at 86 400 000 per day, e.g. 5.5 gives 475 200
        // 000 ms.
        fun subscriber(status: String, daysFromNow: Double) = session().edit().putString("subscriber",
            """{"subscription_status":"$status","subscription_end":"${format.format(System.currentTimeMillis() + (daysFromNow * 86_400_000).toLong())}"}""").commit()
        subscriber("active", 5.5)
        launch()
        assertTrue(shown(R.id.cardSubscription))
        // 5.5 days left is expected to read as 6 days.
        assertEquals("باقي 6 أيام على انتهاء الاشتراك", text(R.id.tvSubDays))
        // Three cases must each hide the card: active but ended three days ago, expired although
        // the end date is ahead, and no saved subscriber at all.
        for (set in listOf({ subscriber("active", -3.0) }, { subscriber("expired", 20.0) }, { session().edit().clear().commit() })) {
            set()
            stopServer(); startServer()
            launch()
            // Checked right after launch, without waiting for the network, so the card's
            // visibility comes from saved data alone.
            assertFalse(shown(R.id.cardSubscription))
        }
    }

    @Test fun rowAndHeroButtonsStartDownloads() {
        launch()
        awaitHome()
        val downloads = shadowOf(context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The row's button starts a download without opening the detail screen; each step waits on
        // the shadow's request count.
        row(R.id.rvUpdates, "Weather").findViewById<View>(R.id.btnGet).performClick()
        waitFor("row download") { downloads.requestCount == 1 }
        view<View>(R.id.btnHeroGet).performClick()
        waitFor("hero download") { downloads.requestCount == 2 }
        assertEquals("بدأ التحميل", ShadowToast.getTextOfLatestToast())
        // The second request is the hero app's file.
        assertEquals(server.url + "files/quran.apk", shadowOf(downloads.getRequest(1)).uri.toString())
        val history = context.getSharedPreferences("downloads", Context.MODE_PRIVATE).getString("history", "")!!
        // The history is newest first, so Quran Reader, downloaded second, comes before Weather.
        // An indexOf of -1 for either name fails the range check.
        assertTrue(history.indexOf("Quran Reader") in 0 until history.indexOf("Weather"))
    }
}
