/*
 * Reports the device as Build's manufacturer and model joined by one space, and its Android
 * release string.
 */
package net.telrinix.app.utils

import android.os.Build

object DeviceUtils {
    fun getDeviceModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    fun getAndroidVersion(): String = Build.VERSION.RELEASE
}
