/*
 * Holds one shared preferences instance; because it is lateinit, reading it before it is set
 * throws.
 */
package unnamed

import android.content.SharedPreferences

/**
 * The app's settings: theme, sort order, lock state, last brightness and speed. The Application
 * sets it up before any activity reads it.
 */
object AppPreferences {
    lateinit var preferences: SharedPreferences
}
