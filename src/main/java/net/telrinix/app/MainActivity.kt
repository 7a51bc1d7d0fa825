/*
 * Single entry activity: onCreate calls super first, so FragmentActivity can restore any saved
 * fragment state, and then inflates activity_main.
 */
package net.telrinix.app

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/** Launcher activity: hosts the nav graph (home first, then the app detail screen). */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
