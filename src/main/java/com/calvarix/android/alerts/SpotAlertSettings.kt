/*
 * Sends one per-spot alert-setting change to the server through the view model's service, then
 * reloads the alerts. Both public functions wrap their call in sendSpotCall, which supplies the
 * FCM token and the user token.
 */
package com.calvarix.android.alerts

import android.util.Log

/** As the view model's updates do: no token, no call; a failure is logged; the alerts reload. */
private suspend fun sendSpotCall(
    userToken: String?, viewModel: AlertsViewModel, failure: String,
    call: suspend AlertSystemService.(userToken: String, fcmToken: String) -> Unit
) {
    // A failed token fetch counts as no token, so the call is skipped instead of throwing.
    val fcmToken = try {
        viewModel.fetchFcmToken()
    } catch (e: Exception) {
        null
    }
    if (fcmToken == null || userToken == null) {
        return
    }
    try {
        viewModel.alertSystemService.call(userToken, fcmToken)
    } catch (e: Exception) {
        Log.e("AllAlertsActivity", failure, e)
    }
    viewModel.fetchAlerts(userToken)
}

suspend fun updateSpotAlertSetting(userToken: String?, alertType: String, enabled: Boolean, viewModel: AlertsViewModel, spotId: Int) =
    sendSpotCall(userToken, viewModel, "Failed to update spot alert setting") { user, fcm ->
        updateSpotAlertSetting(user, spotId, UpdateUserAlertSettingsRequest(alertType, enabled, fcm))
    }

suspend fun deleteSpotAlertSetting(userToken: String?, viewModel: AlertsViewModel, spotId: Int, alertType: String) =
    sendSpotCall(userToken, viewModel, "Failed to delete spot alert setting") { user, fcm ->
        deleteSpotAlertSetting(user, spotId, alertType, fcm)
    }
