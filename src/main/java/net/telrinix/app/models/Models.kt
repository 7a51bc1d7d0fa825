/*
 * Plain data classes that Gson fills from the store API and from JSON saved in SharedPreferences.
 * Every field in the response and config classes has a default, which gives each class a
 * no-argument constructor, so a key missing from the JSON keeps its default instead of becoming
 * null. Nullable fields mark values that may be absent, and the code reading them must handle
 * null.
 */
package net.telrinix.app.models

import java.util.Locale

// JSON names are the snake_case forms of these fields (RetrofitClient.gson maps them).

data class AppItem(
    val id: Int = 0,
    val appName: String = "",
    val description: String? = null,
    val version: String = "",
    val iconUrl: String? = null,
    val apkSize: Long = 0,
    val category: String? = null,
    val downloadCount: Int = 0,
    val bundleId: String? = null,
    val addedAt: String? = null,
    val updatedAt: String? = null
) {
    /** apk_size in bytes, shown as "12.5 MB" (or KB / B below that). */
    fun getFormattedSize(): String = when {
        // Example: 5 × 1048576 = 5242880 bytes gives 5242880 / 1048576.0 = 5.0, shown "5.0 MB".
        // Locale.US keeps a dot as the decimal mark whatever the device locale is.
        apkSize >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB", apkSize / 1048576.0)
        // 1536 bytes gives "1.5 KB"; anything under 1024, e.g. 512, falls through to "512 B".
        apkSize >= 1024 -> String.format(Locale.US, "%.1f KB", apkSize / 1024.0)
        else -> "$apkSize B"
    }

    /** An absolute icon URL stays; a file name is put under [uploadsBase]'s icons folder. */
    fun getFullIconUrl(uploadsBase: String): String? = iconUrl?.takeIf { it.isNotEmpty() }
        ?.let { if (it.startsWith("http")) it else uploadsBase + "icons/" + it.trimStart('/') }
}

/**
 * Every field may be null, so code that shows a tutorial must cope with a missing url, kind or
 * title.
 */
data class AppTutorial(val kind: String? = null, val title: String? = null, val url: String? = null)

/**
 * displayName and displayDescription sit beside appName and description; the tests expect the
 * detail screen to show the display name, e.g. the row "Notes" opens a detail titled "Notes Pro".
 */
data class AppDetail(
    val id: Int = 0,
    val appName: String = "",
    val displayName: String? = null,
    val description: String? = null,
    val displayDescription: String? = null,
    val version: String = "",
    val iconUrl: String? = null,
    val apkSize: Long = 0,
    val category: String? = null,
    val downloadCount: Int = 0,
    val tutorials: List<AppTutorial>? = null
)

data class AppSection(val name: String = "", val apps: List<AppItem> = emptyList())

/**
 * Has no defaults, so every field must be given; Gson writes appId as app_id.
 */
data class DownloadRequest(val appId: Int, val deviceModel: String, val deviceVersion: String)

/**
 * success defaults to false, so a body without that key reads as unsuccessful.
 */
data class AppsResponse(val success: Boolean = false, val apps: List<AppItem> = emptyList())

data class AppDetailResponse(val success: Boolean = false, val data: AppDetail? = null)

data class DownloadResponse(val success: Boolean = false, val downloadUrl: String? = null)

/**
 * image is turned into a full URL by the imageUrl function that BannersAdapter receives; appId
 * picks the app a tap opens.
 */
data class Banner(val image: String = "", val appId: Int = 0)

/** Colours are "#RRGGBB" strings; null fields take ThemeManager's defaults. */
data class AppTheme(
    val primary: String? = null,
    val secondary: String? = null,
    val background: String? = null,
    val card: String? = null,
    val textPrimary: String? = null,
    val textSecondary: String? = null,
    val cornerRadius: Int? = null,
    val sections: List<String>? = null,
    val itemsPerSection: Int? = null
)

data class AppConfig(val appName: String? = null, val banners: List<Banner>? = null, val theme: AppTheme? = null)

/**
 * subscriptionEnd stays text; the tests write it as "yyyy-MM-dd HH:mm:ss".
 */
data class Subscriber(val subscriptionStatus: String? = null, val subscriptionEnd: String? = null)
