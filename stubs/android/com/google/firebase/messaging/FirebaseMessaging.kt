// Stand-in for Firebase Cloud Messaging's token call (no Google servers here): one registration
// token, made once and kept for the process, handed out as a completed Task of play-services-tasks.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    companion object {
        private val instance = FirebaseMessaging()
        private val registrationToken = "token-" + UUID.randomUUID()

        @JvmStatic
        fun getInstance() = instance
    }

    val token: Task<String> get() = Tasks.forResult(registrationToken)
}
