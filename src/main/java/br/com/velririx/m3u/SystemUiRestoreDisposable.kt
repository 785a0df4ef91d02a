/*
 * On dispose, restores the activity's saved system UI visibility flags and its requested
 * orientation. Nothing is restored when either the activity or the decor view is null.
 */
package br.com.velririx.m3u

import android.content.pm.ActivityInfo
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class SystemUiRestoreDisposable(
    private val activity: ComponentActivity?,
    private val decor: View?,
    private val scope: DisposableEffectScope,
    private val previousOrientation: Int?,
    private val previousSystemUi: Int?
) : DisposableEffectResult {
    override fun dispose() {
        if (activity != null) {
            val decorView = decor ?: return
            // A saved value that is missing is not skipped: the flags fall back to 0 and the
            // orientation falls back to SCREEN_ORIENTATION_UNSPECIFIED.
            decorView.systemUiVisibility = this.previousSystemUi ?: 0
            activity.requestedOrientation = this.previousOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}
