/*
 * Declares the store's HTTP calls for Retrofit. Paths are relative, so they resolve under
 * RetrofitClient's base URL. The three app calls pass the caller's Authorization header, which
 * Retrofit leaves out when it is null; the config call sends none. Every call suspends and returns
 * the raw Response, so callers must check isSuccessful and body themselves, as CatalogCache does.
 */
package net.telrinix.app.api

import net.telrinix.app.models.AppConfig
import net.telrinix.app.models.AppDetailResponse
import net.telrinix.app.models.AppsResponse
import net.telrinix.app.models.DownloadRequest
import net.telrinix.app.models.DownloadResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {
    @GET("apps")
    suspend fun getApps(@Header("Authorization") token: String?): Response<AppsResponse>

    @GET("apps/{id}")
    suspend fun getAppDetails(@Header("Authorization") token: String?, @Path("id") id: Int): Response<AppDetailResponse>

    @POST("download")
    suspend fun downloadApp(@Header("Authorization") token: String?, @Body request: DownloadRequest): Response<DownloadResponse>

    @GET("config/{distributorId}")
    suspend fun getConfig(@Path("distributorId") distributorId: Int): Response<AppConfig>
}
