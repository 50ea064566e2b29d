/*
 * Springs state.x back to 0f. A stiffness of 400 and a visibility threshold of 0.5 make the
 * animation settle once it is within 0.5 of the target.
 */
package unnamed

import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.spring
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

class ResetAnimationLambda(
    private val state: LazyListState,
    
) {

    suspend fun CoroutineScope.invoke(): Unit = run {
        state.x.animateTo(
            0f,
            animationSpec = spring(stiffness = 400f, visibilityThreshold = 0.5f),
            sequentialAnimation = true
        )
    }
}
