/*
 * Keeps the user's alert subscriptions on a remote alert service in step with this device and
 * publishes the resulting alert list to the UI through LiveData. Most public actions launch a
 * coroutine in viewModelScope that first gets the Firebase messaging token. Only if both that
 * token and the caller's user token are non-null does it call the matching endpoint on the
 * Retrofit service. Failures are logged and swallowed. The two settings updates end by calling
 * fetchAlerts, which rebuilds alerts from the server response through mapAlerts.
 */
package com.calvarix.android.alerts

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.calvarix.android.R
import earth.tempest.alertui.model.TopLevelAlert
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class AlertsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Starts as an empty list so observers never see null before the first fetch. A successful
     * fetch replaces it whole, and a failed one leaves it unchanged.
     */
    val alerts = MutableLiveData<List<TopLevelAlert>>(emptyList())
    /**
     * Built from retrofit when the view model is created, and every endpoint call goes through
     * this instance.
     */
    internal val alertSystemService: AlertSystemService = retrofit.create(AlertSystemService::class.java)

    internal suspend fun fetchFcmToken(): String? {
        // Turns the Task callback into a suspend call: it resumes with the token when the task
        // succeeds and with null when it fails, so callers only need to handle null.
        return suspendCoroutine { continuation ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
                if (task.isSuccessful) {
                    continuation.resume(task.result)
                } else {
                    continuation.resume(null)
                }
            })
        }
    }

    fun hello(
        userToken: String?,
        lat: Double,
        lon: Double,
        locationName: String,
        timeZoneName: String,
        uniqueIdentifier: String
    ) {
        viewModelScope.launch {
            // An exception while asking for the token is also turned into null, so a thrown error
            // and a failed task are handled the same way.
            val fcmToken = try {
                fetchFcmToken()
            } catch (e: Exception) {
                null
            }
            // If either token is missing, the request is skipped without logging anything.
            if (userToken != null && fcmToken != null) {
                try {
                    // Arguments are passed in the service's order, so uniqueIdentifier goes before
                    // timeZoneName, unlike in this method's parameter list.
                    alertSystemService.hello(
                        userToken,
                        fcmToken,
                        lat,
                        lon,
                        locationName,
                        uniqueIdentifier,
                        timeZoneName
                    )
                } catch (e: Exception) {
                    Log.e("AlertsViewModel", "Failed to say hello", e)
                }
            }
        }
    }

    fun signIn(
        userToken: String?,
        lat: Double,
        lon: Double,
        locationName: String,
        uniqueIdentifier: String
    ) {
        // Follows the same token-then-call flow as hello, but sends no time zone.
        viewModelScope.launch {
            val fcmToken = try {
                fetchFcmToken()
            } catch (e: Exception) {
                null
            }
            if (userToken != null && fcmToken != null) {
                try {
                    alertSystemService.signIn(
                        userToken,
                        fcmToken,
                        lat,
                        lon,
                        locationName,
                        uniqueIdentifier
                    )
                } catch (e: Exception) {
                    Log.e("AlertsViewModel", "Failed to sign in", e)
                }
            }
        }
    }

    fun signOut(userToken: String?) {
        // Needs the same token pair to say which device registration to drop.
        viewModelScope.launch {
            val fcmToken = try {
                fetchFcmToken()
            } catch (e: Exception) {
                null
            }
            if (userToken != null && fcmToken != null) {
                try {
                    alertSystemService.signOut(userToken, fcmToken)
                } catch (e: Exception) {
                    Log.e("AllAlertsActivity", "Failed to sign out", e)
                }
            }
        }
    }

    fun updateAlertSettings(
        userToken: String?,
        alert: TopLevelAlert,
        enabled: Boolean
    ) {
        viewModelScope.launch {
            val fcmToken = try {
                fetchFcmToken()
            } catch (e: Exception) {
                null
            }
            // Returning early here also skips the refresh below, so alerts is left as it was.
            if (fcmToken == null || userToken == null) {
                return@launch
            }
            try {
                alertSystemService.updateUserAlertSettings(
                    userToken,
                    UpdateUserAlertSettingsRequest(
                        alert.alertType,
                        enabled,
                        fcmToken
                    )
                )
            } catch (e: Exception) {
                Log.e("AllAlertsActivity", "Failed to update user alert settings", e)
            }
            // Runs even when the update threw, so the list is reloaded from the server's state
            // either way.
            fetchAlerts(userToken)
        }
    }

    fun updateAlertSettingsForCurrentLocation(
        userToken: String?,
        locationName: String? = null,
        deviceName: String? = null,
        lat: Double? = null,
        lon: Double? = null,
        timeZoneName: String? = null,
        enabled: Boolean
    ) {
        viewModelScope.launch {
            val fcmToken = try {
                fetchFcmToken()
            } catch (e: Exception) {
                null
            }
            if (fcmToken == null || userToken == null) {
                return@launch
            }
            try {
                // The alert type is fixed to gov_alerts, and any location field the caller omits
                // is sent as null in the request.
                alertSystemService.updateUserAlertSettingsCurrentLocation(
                    userToken,
                    UpdateUserAlertSettingsRequest(
                        "gov_alerts",
                        enabled,
                        fcmToken,
                        locationName,
                        deviceName,
                        lat,
                        lon,
                        timeZoneName
                    )
                )
            } catch (e: Exception) {
                Log.e("AllAlertsActivity", "Failed to update user alert settings", e)
            }
            fetchAlerts(userToken)
        }
    }

    fun updateAlertSettingForSpot(
        userToken: String?,
        spotId: Int,
        alertType: String,
        enabled: Boolean
    ) {
        viewModelScope.launch {
            // Passes this view model to the helper along with the spot details. Because it runs in
            // viewModelScope, the work is cancelled when the view model is cleared.
            updateSpotAlertSetting(userToken, alertType, enabled, this@AlertsViewModel, spotId)
        }
    }

    fun deleteAlertSettingForSpot(userToken: String?, spotId: Int, alertType: String) {
        viewModelScope.launch {
            deleteSpotAlertSetting(userToken, this@AlertsViewModel, spotId, alertType)
        }
    }

    fun fetchAlerts(userToken: String?) {
        viewModelScope.launch {
            val fcmToken = try {
                fetchFcmToken()
            } catch (e: Exception) {
                null
            }
            if (fcmToken != null && userToken != null) {
                try {
                    val response = alertSystemService.getUserAlertSettings(userToken, fcmToken)
                    Log.d("AllAlertsActivity", "User alert settings: $response")
                    // viewModelScope runs on the main dispatcher, so setting value directly is
                    // allowed here.
                    alerts.value = mapAlerts(response.userAlertSettings)
                } catch (e: Exception) {
                    Log.e("AllAlertsActivity", "Failed to get user alert settings", e)
                }
            }
        }
    }

    /**
     * Any alert type other than gov_alerts gets the wind title and description. For example,
     * wind_alerts gives canDisable false and enabled forced to true, while gov_alerts with enabled
     * false gives canDisable true and enabled false.
     */
    private fun mapAlerts(alertSettings: List<UserAlertSetting>): List<TopLevelAlert> {
        val context = getApplication<Application>()
        return alertSettings.map {
            val description = context.getString(if (it.alertType == "gov_alerts") {
                R.string.gov_alerts_desc
            } else {
                R.string.wind_alerts_desc
            })
            // A missing currentLocation counts as disabled.
            val currentLocationEnabled = it.currentLocation?.enabled ?: false
            val canDisable = it.alertType != "wind_alerts"
            val title = context.getString(if (it.alertType == "gov_alerts") {
                R.string.government_alerts
            } else {
                R.string.wind_alerts
            })
            // Only spots with a non-blank name are kept, so a spot whose name is null or
            // whitespace never reaches the UI.
            TopLevelAlert(
                canDisable,
                it.alertType,
                it.spots.filter { !it.name.isNullOrBlank() }
                    .map { spot ->
                        earth.tempest.alertui.model.Spot(
                            spot.spotId,
                            spot.calvaRixId,
                            spot.name ?: "",
                            spot.enabled
                        )
                    },
                title,
                description,
                if (it.alertType == "wind_alerts") true else it.enabled,
                currentLocationEnabled
            )
        }
    }

}
