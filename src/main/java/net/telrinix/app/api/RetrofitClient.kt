/*
 * Builds the one ApiService the app uses, with Gson mapping snake_case JSON keys to camelCase
 * fields. api compares the URL stored with the cached service against baseUrl on every read and
 * builds a new Retrofit when they differ, so changing the property mid-run sends later calls to
 * the new host.
 */
package net.telrinix.app.api

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import net.telrinix.app.BuildConfig
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /** The store API's base URL: the system property telrinix.baseUrl, else BuildConfig.BASE_URL. */
    val baseUrl: String get() = System.getProperty("telrinix.baseUrl") ?: BuildConfig.BASE_URL

    val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

    /**
     * Holds the URL the cached service was built for beside the service itself; it stays null
     * until api is first read.
     */
    private var built: Pair<String, ApiService>? = null

    /** Rebuilt when the base URL setting changes. */
    val api: ApiService
        get() = built?.takeIf { it.first == baseUrl }?.second
            ?: Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create(gson))
                .build().create(ApiService::class.java).also { built = baseUrl to it }
}
