// Stand-in for Firebase Cloud Messaging, which can't be reached here: a random token, made once.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Tasks
import java.util.UUID

object FirebaseMessaging {
    val token = Tasks.forResult(UUID.randomUUID().toString())

    fun getInstance() = this
}
