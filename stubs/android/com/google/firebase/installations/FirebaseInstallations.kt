// Stand-in for Firebase Installations (no Google servers here): one installation id, made once and
// kept for the process, handed out as a completed Task of play-services-tasks.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstallations private constructor() {
    companion object {
        private val instance = FirebaseInstallations()
        private val installationId = UUID.randomUUID().toString().replace("-", "").substring(0, 22)

        @JvmStatic
        fun getInstance() = instance
    }

    val id: Task<String> get() = Tasks.forResult(installationId)
}
