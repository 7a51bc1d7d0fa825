/*
 * Base class for the screen tests. Before each test it starts a new StoreServer, points
 * RetrofitClient at its apiUrl through the telrinix.baseUrl property and clears CatalogCache.
 * After each test it tears down the activity and stops the server. Tests seed the session
 * preferences, call launch, then use waitFor with the view helpers to read what the screens show.
 */
package net.telrinix.app

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import net.telrinix.app.utils.CatalogCache
import net.telrinix.stubs.StoreServer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Shared set-up: a fresh stand-in store server, an empty catalog cache, and the app started as its launcher starts it. */
abstract class AppTest {
    lateinit var server: StoreServer
    private var controller: ActivityController<MainActivity>? = null
    val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Valid only after launch; before that, the !! throws.
     */
    val activity: MainActivity get() = controller!!.get()

    @Before fun startServer() {
        server = StoreServer()
        // RetrofitClient reads this property on every api access, so the next call goes to the new
        // server.
        System.setProperty("telrinix.baseUrl", server.apiUrl)
        // catalog is private, so reflection clears it; otherwise a catalog fetched in an earlier
        // test would be returned without ever contacting this server.
        CatalogCache::class.java.getDeclaredField("catalog").apply { isAccessible = true }.set(CatalogCache, null)
    }

    /**
     * The activity is paused, stopped and destroyed before the server stops. Tests that relaunch
     * mid-test call stopServer and then startServer themselves.
     */
    @After fun stopServer() { controller?.pause()?.stop()?.destroy(); server.stop() }

    /**
     * The same preferences SessionManager reads, so values written here before launch act as a
     * saved sign-in.
     */
    fun session() = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * setup drives the activity through create, start and resume, so the views exist on return,
     * but network results still need waitFor.
     */
    fun launch(): MainActivity { controller = Robolectric.buildActivity(MainActivity::class.java).setup(); return activity }

    /** Runs the main looper until [done] holds; fails after ten seconds. */
    fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Idling runs everything queued on the main looper, which is where results posted back
            // from background threads are delivered.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // The short sleep lets background network threads make progress between idles.
            Thread.sleep(20)
        }
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun text(id: Int) = view<TextView>(id).text.toString()

    fun shown(id: Int) = view<View>(id).isShown

    /** The row on screen in list [listId] that shows [name]. */
    fun row(listId: Int, name: String): View {
        val list = view<RecyclerView>(listId)
        // Only attached children are searched, so the row must be on screen; otherwise first
        // throws NoSuchElementException.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvName).text == name }
    }

    /** The names an adapter's rows show, each bound as the list binds it. */
    fun names(listId: Int): List<String> {
        val list = view<RecyclerView>(listId)
        val adapter = list.adapter!!
        // The cast lets createViewHolder and bindViewHolder accept the holder type the adapter
        // itself makes.
        @Suppress("UNCHECKED_CAST")
        val rows = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A fresh holder for every position, so rows scrolled off screen count too, unlike in row.
        return (0 until adapter.itemCount).map { i ->
            val holder = rows.createViewHolder(list, rows.getItemViewType(i))
            rows.bindViewHolder(holder, i)
            holder.itemView.findViewById<TextView>(R.id.tvName).text.toString()
        }
    }

    /** Waits until the home screen has its catalog. */
    fun awaitHome() = waitFor("home catalog") { shown(R.id.rvUpdates) || shown(R.id.heroCard) || shown(R.id.tvError) }
}
