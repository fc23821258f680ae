// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the real one needs Google's servers
// and a google-services configuration. register() makes this installation's id (random, one per
// process) and hands it back as a completed Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installationId = UUID.randomUUID().toString()

    fun register(): Task<String> = Tasks.forResult(installationId)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
