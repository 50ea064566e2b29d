/*
 * Suspend function that sends the captured impression request to the holder's ad selection manager
 * and does not use its scope argument.
 */
package unnamed

import androidx.privacysandbox.ads.adservices.adselection.ReportImpressionRequest
import kotlinx.coroutines.CoroutineScope

class ReportImpressionSuspendLambda(
    val holder: AdSelectionHolder,
    val request: ReportImpressionRequest
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The !! throws NullPointerException if the holder has no manager.
        val manager = holder.adSelectionManager!!
        manager.reportImpression(request)
    }
}
