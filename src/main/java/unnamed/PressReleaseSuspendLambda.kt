/*
 * Suspending helper that releases the given press gesture scope.
 */
package unnamed

import androidx.compose.foundation.gestures.PressGestureScopeImpl

internal suspend fun pressRelease(pressScope: PressGestureScopeImpl) {
    pressScope.release()
}
