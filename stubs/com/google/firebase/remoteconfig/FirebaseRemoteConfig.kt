// Stand-in for Firebase Remote Config, which no package registry serves here. The console's values
// come from a plain properties file, remote_config.properties, on the class path; a key without a
// value reads "", as it does from the service.
package com.google.firebase.remoteconfig

import java.util.Properties

class FirebaseRemoteConfig private constructor() {

    /**
     * Rereads the file each call; Firebase serves values held since activate().
     */
    fun getString(key: String): String {
        val values = Properties()
        FirebaseRemoteConfig::class.java.getResourceAsStream("/remote_config.properties")?.use { values.load(it) }
        return values.getProperty(key, "")
    }

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
