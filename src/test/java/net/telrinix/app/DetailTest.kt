/*
 * Drives the detail screen end to end against the StoreServer. Each test launches the app, opens
 * an app from the Latest Updates list or a banner, then checks the texts, tutorial cards, download
 * button or back navigation. Downloads are observed through Robolectric's shadow DownloadManager
 * and toasts through ShadowToast. One test swaps in a second local server that holds every request
 * until it is released.
 */
package net.telrinix.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailTest : AppTest() {
    /** Starts the app and taps the Latest Updates row named [name]. */
    private fun openFromRow(name: String, shows: String = name) {
        // launch and awaitHome come first, because the row exists only after the home list binds.
        launch()
        awaitHome()
        row(R.id.rvUpdates, name).performClick()
        // Compares tvAppName with shows, e.g. the row "Notes" opens a detail titled "Notes Pro".
        waitFor("detail of $name") { activity.findViewById<TextView>(R.id.tvAppName)?.text == shows }
    }

    private fun download(toast: String) {
        view<View>(R.id.btnDownload).performClick()
        // Waits for the toast and for the button to be enabled again, so the next click doesn't
        // land while the previous request is still running.
        waitFor(toast) { ShadowToast.getTextOfLatestToast() == toast && view<View>(R.id.btnDownload).isEnabled }
    }

    @Test fun detailShowsStoreDetailsAndTutorials() {
        openFromRow("Notes", "Notes Pro")
        assertEquals("Quick notes with folders", text(R.id.tvDescription))
        // Version and download count are expected as Arabic labels around the server's numbers,
        // e.g. 900 downloads.
        assertEquals("الإصدار 2.4.0", text(R.id.tvVersion))
        assertEquals("Tools", text(R.id.tvCategory))
        assertEquals("900 تحميل", text(R.id.tvDownloads))
        val cards = view<LinearLayout>(R.id.llTutorials)
        // Two tutorials give two cards in llTutorials.
        assertEquals(2, cards.childCount)
        val app = shadowOf(activity)
        cards.getChildAt(1).performClick()
        // Tapping the second card is expected to start nothing. nextStartedActivity returns and
        // clears the newest started intent, so null means none was started.
        assertNull(app.nextStartedActivity)
        cards.getChildAt(0).performClick()
        val intent = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The first card opens its url with ACTION_VIEW.
        assertEquals("https://video.example/notes-intro", intent.dataString)
    }

    @Test fun appWithoutTutorialsOrCategory() {
        openFromRow("Weather")
        // An app with no category shows the Arabic fallback label; with no tutorials, both the
        // label and the card list are hidden.
        assertEquals("عام", text(R.id.tvCategory))
        assertFalse(shown(R.id.tvTutorialsLabel))
        assertFalse(shown(R.id.llTutorials))
    }

    @Test fun downloadEnqueuesRequestAndRecordsApp() {
        openFromRow("Notes", "Notes Pro")
        download("بدأ التحميل")
        // The shadow records each enqueued request instead of downloading anything.
        val downloads = shadowOf(context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        // The download URL is expected under the server's files path, and the saved file takes its
        // last segment, notes-2.4.0.apk, as DownloadsManager.enqueue names it.
        assertEquals(server.url + "files/notes-2.4.0.apk", request.uri.toString())
        assertTrue(request.destination.toString().endsWith("/notes-2.4.0.apk"))
        assertEquals("Notes Pro", request.title)
        // record stores AppItem JSON, so the app name appears inside the history string.
        assertTrue(context.getSharedPreferences("downloads", Context.MODE_PRIVATE).getString("history", "")!!.contains("Notes Pro"))
    }

    @Test fun downloadFailuresShowTheirToasts() {
        // commit writes synchronously, so the distributor id is saved before launch reads it.
        session().edit().putInt("distributor_id", 7).commit()
        launch()
        waitFor("banners") { shown(R.id.bannerContainer) }
        val pager = view<ViewPager2>(R.id.bannerPager)
        pager.currentItem = 2
        // ViewPager2's first child is its inner RecyclerView; the test polls it until the holder
        // for page 2 exists after paging.
        waitFor("banner page") { (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(2) != null }
        (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        waitFor("detail") { activity.findViewById<View>(R.id.btnDownload) != null }
        // The first attempt is expected to fail at the server, which gives the first toast. With
        // the server stopped, the second attempt can't connect and shows the connection toast
        // instead.
        download("فشل بدء التحميل")
        server.stop()
        download("خطأ في الاتصال")
    }

    @Test fun leavingWhileRequestsRunDropsThem() {
        openFromRow("Weather")
        val gate = CountDownLatch(1)
        // Port 0 lets the system pick a free loopback port. The handler blocks on gate, so every
        // request hangs until countDown and then gets a 500.
        val slow = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        slow.createContext("/") { ex -> gate.await(); ex.sendResponseHeaders(500, -1); ex.close() }
        slow.start()
        // The trailing slash is required, since Retrofit only accepts base URLs that end in '/'.
        System.setProperty("telrinix.baseUrl", "http://127.0.0.1:${slow.address.port}/api/")
        view<View>(R.id.btnDownload).performClick()
        // Back is tapped while the download request is still held by the slow server.
        view<View>(R.id.btnBack).performClick()
        // Home reappears without any network call, since its catalog is already cached.
        waitFor("home") { activity.findViewById<View>(R.id.tvStoreName)?.isShown == true }
        // Reopening the detail starts another request that also hangs; the next back leaves it
        // pending.
        row(R.id.rvUpdates, "Weather").performClick()
        waitFor("detail") { activity.findViewById<View>(R.id.btnBack) != null }
        view<View>(R.id.btnBack).performClick()
        waitFor("home again") { activity.findViewById<View>(R.id.btnBack) == null }
        // Releasing the gate lets every held request answer 500. The sleep gives the responses
        // time to arrive, and idle delivers them on the main thread.
        gate.countDown()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        slow.stop(0)
        // No toast at all means results that arrived after their screens closed were dropped.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test fun backReturnsHome() {
        openFromRow("Weather")
        view<View>(R.id.btnBack).performClick()
        waitFor("home") { activity.findViewById<View>(R.id.tvStoreName)?.isShown == true }
        // A missing btnDownload shows the detail view was removed, not just covered.
        assertNull(activity.findViewById(R.id.btnDownload))
    }
}
