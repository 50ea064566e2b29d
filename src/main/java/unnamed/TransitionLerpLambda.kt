/*
 * Moves the mutable slider UI state toward a point between two target states. Position alignment
 * and then alpha are each interpolated from startState to endState by the fixed progress given at
 * construction.
 */
package unnamed

import com.bumble.appyx.components.backstack.ui.slider.MutableUiState
import com.bumble.appyx.components.backstack.ui.slider.TargetUiState
import kotlinx.coroutines.CoroutineScope

class TransitionLerpLambda(
    private val mutableState: MutableUiState,
    private val startState: TargetUiState,
    private val endState: TargetUiState,
    private val progress: Float,
    
) {

    suspend fun CoroutineScope.invoke(): Unit = run {
        mutableState.positionAlignment.lerpTo(startState.positionAlignment, endState.positionAlignment, progress)
        mutableState.alpha.lerpTo(startState.alpha, endState.alpha, progress)
    }
}
