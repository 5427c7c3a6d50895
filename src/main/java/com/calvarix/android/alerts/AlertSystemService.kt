/*
 * Builds the Retrofit client for the alert system server and declares its HTTP calls, with the
 * Gson-mapped bodies they send and receive. The base URL is read only once, when `retrofit` is
 * built, so the system property has to be set before that. Every call sends the user's token in
 * the User-Token header and the device's FCM token, either in the query or in the request body.
 */
package com.calvarix.android.alerts

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.*

/** The alert system server, at the system property "alertSystemUrl". */
val retrofit: Retrofit = Retrofit.Builder()
    .baseUrl(System.getProperty("alertSystemUrl", "http://localhost:8080/"))
    .addConverterFactory(GsonConverterFactory.create())
    .build()

private const val USER = "User-Token"

interface AlertSystemService {

    /**
     * hello sends everything signIn sends plus the time zone name; all of them go in the query, so
     * these POSTs have no body.
     */
    @POST("hello")
    suspend fun hello(
        @Header(USER) userToken: String, @Query("fcmToken") fcmToken: String,
        @Query("lat") lat: Double, @Query("lon") lon: Double, @Query("locationName") locationName: String,
        @Query("uniqueIdentifier") uniqueIdentifier: String, @Query("timeZoneName") timeZoneName: String
    )

    @POST("signIn")
    suspend fun signIn(
        @Header(USER) userToken: String, @Query("fcmToken") fcmToken: String,
        @Query("lat") lat: Double, @Query("lon") lon: Double, @Query("locationName") locationName: String,
        @Query("uniqueIdentifier") uniqueIdentifier: String
    )

    @POST("signOut")
    suspend fun signOut(@Header(USER) userToken: String, @Query("fcmToken") fcmToken: String)

    @GET("alertSettings")
    suspend fun getUserAlertSettings(@Header(USER) userToken: String, @Query("fcmToken") fcmToken: String):
        UserAlertSettingsResponse

    /**
     * The three settings writes share one request type, and Gson by default leaves its null fields
     * out of the JSON.
     */
    @POST("alertSettings")
    suspend fun updateUserAlertSettings(@Header(USER) userToken: String, @Body request: UpdateUserAlertSettingsRequest)

    @POST("alertSettings/currentLocation")
    suspend fun updateUserAlertSettingsCurrentLocation(
        @Header(USER) userToken: String, @Body request: UpdateUserAlertSettingsRequest
    )

    @PUT("alertSettings/spots/{spotId}")
    suspend fun updateSpotAlertSetting(
        @Header(USER) userToken: String, @Path("spotId") spotId: Int, @Body request: UpdateUserAlertSettingsRequest
    )

    /**
     * Delete has no body, so the alert type and the FCM token go in the query instead.
     */
    @DELETE("alertSettings/spots/{spotId}")
    suspend fun deleteSpotAlertSetting(
        @Header(USER) userToken: String, @Path("spotId") spotId: Int,
        @Query("alertType") alertType: String, @Query("fcmToken") fcmToken: String
    )
}

data class UpdateUserAlertSettingsRequest(
    val alertType: String, val enabled: Boolean, val fcmToken: String, val locationName: String? = null,
    val deviceName: String? = null, val lat: Double? = null, val lon: Double? = null, val timeZoneName: String? = null
)

data class UserAlertSettingsResponse(val userAlertSettings: List<UserAlertSetting>)

/**
 * currentLocation is nullable because a setting may lack it, as gov_alerts does in the test data.
 */
data class UserAlertSetting(
    val alertType: String, val enabled: Boolean, val currentLocation: CurrentLocation?, val spots: List<Spot>
)

data class CurrentLocation(val enabled: Boolean)

/**
 * name may be absent or blank, as spot 8 in the test data is.
 */
data class Spot(val spotId: Int, val calvaRixId: Int, val name: String?, val enabled: Boolean)
