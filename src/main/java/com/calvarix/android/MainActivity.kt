package com.calvarix.android

import android.app.Activity
import android.os.Bundle
import com.calvarix.android.alerts.AlertsViewModel

/** Loads the alerts of the user whose token comes in the "userToken" extra. */
class MainActivity : Activity() {

    lateinit var alertsViewModel: AlertsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        alertsViewModel = AlertsViewModel(application)
        alertsViewModel.fetchAlerts(intent.getStringExtra("userToken"))
    }
}
