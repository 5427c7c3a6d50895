/*
 * Runs MainActivity under Robolectric against the server at alertSystemUrl, and prints each alert
 * loaded for the user that the userToken system property names.
 */
package com.calvarix.android

import android.content.Intent
import com.calvarix.android.alerts.await
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start: prints the alerts of the user that -DuserToken names. */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        val intent = Intent().putExtra("userToken", System.getProperty("userToken"))
        val alerts = Robolectric.buildActivity(MainActivity::class.java, intent).create().get().alertsViewModel.alerts
        // An empty list counts as not loaded yet; if no alert comes within ten seconds, the test
        // fails.
        await { alerts.value!!.ifEmpty { null } }?.forEach(::println) ?: fail("No alerts came")
    }
}
