/*
 * Asks at runtime for READ_EXTERNAL_STORAGE alone, through ActivityCompat, which delivers the
 * answer to the same activity.
 */
package unnamed

import android.Manifest
import android.app.Activity
import androidx.core.app.ActivityCompat

object PermissionHelper {
    /**
     * Asks for storage access; the answer comes to onRequestPermissionsResult with request code 1.
     */
    fun requestPermission(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)
    }
}
