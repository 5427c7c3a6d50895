/*
 * Checks the requests that AlertsViewModel sends to a MockWebServer, and the alerts it builds from
 * the settings the server returns. One server answers every request with SETTINGS. Each test
 * triggers a view-model call, and assertSent then compares the next recorded request's method,
 * path, token header and body.
 */
package com.calvarix.android.alerts

import android.content.Intent
import android.os.Looper.getMainLooper
import com.calvarix.android.MainActivity
import com.calvarix.android.ui.theme.*
import com.google.firebase.messaging.FirebaseMessaging
import earth.tempest.alertui.model.Spot
import earth.tempest.alertui.model.TopLevelAlert
import okhttp3.mockwebserver.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * gov_alerts has no spots and no currentLocation. In wind_alerts, spot 7 is complete, while spot 8
 * lacks calvaRixId and enabled and has a blank name.
 */
private const val SETTINGS = """{"userAlertSettings":[{"alertType":"gov_alerts","enabled":true,"spots":[]},
{"alertType":"wind_alerts","enabled":false,"currentLocation":{"enabled":true},"spots":[
{"spotId":7,"calvaRixId":70,"name":"Bay","enabled":true},{"spotId":8,"name":" "}]}]}"""

/** Runs the main looper until [poll] gives a value, for ten seconds at most. */
fun <T : Any> await(poll: () -> T?): T? {
    // 200 rounds with a 50 ms sleep make the ten seconds. Idling the main looper first lets posted
    // work run before each poll.
    repeat(200) {
        shadowOf(getMainLooper()).idle()
        poll()?.let { return it }
        Thread.sleep(50)
    }
    return null
}

@RunWith(RobolectricTestRunner::class)
class AlertsViewModelTest {

    companion object {
        private val server = MockWebServer().apply {
            // Updating an alert type fails; its reload follows all the same.
            dispatcher = object : Dispatcher() {
                // RecordedRequest.path includes the query, so only the POST to /alertSettings gets
                // a 500, while the GET /alertSettings?fcmToken=… reload gets a 200.
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody(SETTINGS)
                    .setResponseCode(if (request.path == "/alertSettings") 500 else 200)
            }
            start()
            // This runs when the test class is initialized, before any view model is made, so it
            // comes before the base URL is read.
            System.setProperty("alertSystemUrl", url("/").toString())
        }
    }

    private val viewModel = AlertsViewModel(RuntimeEnvironment.getApplication())
    /**
     * The view model is expected to send this same token, so it is used to build the expected
     * queries and bodies.
     */
    private val fcm = FirebaseMessaging.getInstance().token.result

    /** Checks the next request, and the reload after it when [reloads]. */
    private fun assertSent(expected: String, reloads: Boolean = false) {
        val sent = await { server.takeRequest(0, TimeUnit.SECONDS) }!!
        // Trimming drops the trailing space when a request has no body.
        assertEquals(expected, "${sent.method} ${sent.path} ${sent.getHeader("User-Token")} ${sent.body.readUtf8()}".trim())
        if (reloads) assertSent("GET /alertSettings?fcmToken=$fcm u1")
    }

    @Test
    fun devicesRegisterAndLeave() {
        viewModel.hello("u1", 1.5, 2.5, "Home", "UTC", "d1")
        val device = "fcmToken=$fcm&lat=1.5&lon=2.5&locationName=Home&uniqueIdentifier=d1"
        assertSent("POST /hello?$device&timeZoneName=UTC u1")
        viewModel.signIn("u1", 1.5, 2.5, "Home", "d1")
        assertSent("POST /signIn?$device u1")
        viewModel.signOut("u1")
        assertSent("POST /signOut?fcmToken=$fcm u1")
    }

    @Test
    fun updatesSendTheSettingThenReloadButNothingWithoutUserToken() {
        // A null user token sends nothing, so the first request taken must be the POST below.
        viewModel.updateAlertSettingForSpot(null, 7, "wind_alerts", true)
        viewModel.updateAlertSettings("u1", TopLevelAlert(true, "wind_alerts", emptyList(), "", "", true, false), false)
        // The false argument, not the alert's own enabled flag, is expected in the body, and the
        // null location fields are left out.
        val body = """{"alertType":"wind_alerts","enabled":false,"fcmToken":"$fcm"}"""
        assertSent("POST /alertSettings u1 $body", true)
        viewModel.updateAlertSettingForSpot("u1", 7, "wind_alerts", false)
        assertSent("PUT /alertSettings/spots/7 u1 $body", true)
        viewModel.deleteAlertSettingForSpot("u1", 7, "wind_alerts")
        assertSent("DELETE /alertSettings/spots/7?alertType=wind_alerts&fcmToken=$fcm u1", true)
        viewModel.updateAlertSettingsForCurrentLocation("u1", "Home", "Phone", 1.5, 2.5, "UTC", true)
        assertSent("""POST /alertSettings/currentLocation u1 {"alertType":"gov_alerts","enabled":true,"fcmToken":"$fcm",""" +
            """"locationName":"Home","deviceName":"Phone","lat":1.5,"lon":2.5,"timeZoneName":"UTC"}""", true)
    }

    @Test
    fun startLoadsTheUsersAlerts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("userToken", "u1")).create().get()
        assertSent("GET /alertSettings?fcmToken=$fcm u1")
        // The settings JSON has no titles or descriptions, so the view model is expected to supply
        // them, and the spot-8 entry is expected to be dropped.
        assertEquals(listOf(
            TopLevelAlert(true, "gov_alerts", emptyList(), "Government alerts", "Official warnings", true, false),
            TopLevelAlert(false, "wind_alerts", listOf(Spot(7, 70, "Bay", true)), "Wind alerts",
                "Wind at your spots", true, true)
        ), await { activity.alertsViewModel.alerts.value!!.ifEmpty { null } })
    }

    @Test
    fun themeColorsAreOpaque() {
        listOf(primary, onPrimary, surface, onSurface).forEach { assertEquals(1f, it.alpha) }
    }
}
