/*
 * Only logs: each event becomes one info line tagged AnalyticsLogger, and a null type prints as
 * "null".
 */
package unnamed

import android.util.Log

/**
 * Writes the app's ad events to the log: screen, ad type, event and its value.
 */
object AnalyticsLogger {
    fun logEvent(screen: String, type: String?, value: String, event: String) {
        Log.i("AnalyticsLogger", "$screen $type $event $value")
    }
}
