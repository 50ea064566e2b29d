/*
 * Stores the two arguments, a flag value and a variant number for one composable call, so that
 * call can be run again on recomposition. invoke switches on variant, casts first and second to
 * the parameter types of the chosen function, and passes bits and the incoming nextBits after the
 * composer. Variants 8, 18 and 19 target library composables that take a single flag value
 * instead: they drop nextBits and pass updateChangedFlags(bits or 0b0001). The chosen call's
 * result is returned as Any?.
 */
package unnamed

import android.os.Bundle
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavController
import com.pelrafen.an4.ui.actions.ActionsModel
import com.pelrafen.an4.ui.actions.actionsContent
import com.pelrafen.an4.ui.actions.actionsLoading
import com.pelrafen.an4.ui.arm_status.ListItem
import com.pelrafen.an4.ui.arm_status.armingListItem
import com.pelrafen.an4.ui.audit.auditContent
import com.pelrafen.an4.ui.camera.CameraModel
import com.pelrafen.an4.ui.camera.updateExportStarter
import com.pelrafen.an4.ui.cameraEvents.cameraEventsContent
import com.pelrafen.an4.ui.dashboards.common.Curve
import com.pelrafen.an4.ui.dashboards.common.chartCurve
import com.pelrafen.an4.ui.dashboards.common.chartCurves
import com.pelrafen.an4.ui.dashboards.common.dialogRowDetails
import com.pelrafen.an4.ui.dashboards.common.widgetFrame
import com.pelrafen.an4.ui.dashboards.common.widgetFrameList
import com.pelrafen.an4.ui.dashboards.common.widgetLayoutFrame
import com.pelrafen.an4.ui.dashboards.dashboard_dialog.dashboardWidgetContent
import com.pelrafen.an4.ui.dashboards.dashboards_list.dashboardIcon
import com.pelrafen.an4.ui.dashboards.widgets.tables.widgetTableBase
import com.pelrafen.an4.ui.detectors.DetectorsModel
import com.pelrafen.an4.ui.detectors.EventsState
import com.pelrafen.an4.ui.detectors.detectorsContent
import com.pelrafen.an4.ui.event.Action
import com.pelrafen.an4.ui.event.EventItemState
import com.pelrafen.an4.ui.event.eventActionButtons
import com.pelrafen.an4.ui.event.eventActionHandler
import com.pelrafen.an4.ui.event.recomposeVideoDownloadingProgressView
import com.pelrafen.an4.ui.maps.GeoSource
import com.pelrafen.an4.ui.multicam.MulticamModel
import com.pelrafen.an4.ui.multicam.MulticamState
import com.pelrafen.an4.ui.multicam.geoMap
import com.pelrafen.an4.ui.multicam.views.overLimit
import com.pelrafen.an4.ui.multicam.views.restartVideo
import com.pelrafen.an4.ui.multicam.views.toolbarContent
import com.pelrafen.an4.ui.settings.prefNavigation
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.ui.utils.events.EventsModelBase
import com.pelrafen.model.cloud.dashboards.Layout
import com.pelrafen.model.cloud.dashboards.Style
import com.pelrafen.model.cloud.dashboards.Widget
import com.pelrafen.utils.pickers.date.DatePickerState
import com.pelrafen.utils.pickers.date.datePickerContent
import com.pelrafen.utils.ui.Loading
import com.google.android.gms.maps.GoogleMap
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.MapEffect
import com.google.maps.android.compose.clustering.Clustering
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

// Restarts the composable picked by variant with the two captured arguments
class ComposeSwitchLambda(
    val first: Any?,
    val second: Any?,
    val bits: Int,
    val variant: Int
) : Function2<Composer, Int, Any?> {

    /**
     * Only the constructing code keeps variant and argument types matched; a mismatch shows here
     * as a ClassCastException for checked casts, or later for generic ones.
     */
    override fun invoke(composer: Composer, nextBits: Int): Any? {
        return when (variant) {
            // Casts to function and generic types such as (Any?) -> Unit or List<Curve> check only
            // the erased class, so parameter and element types are not verified here.
            0 -> actionsContent(
                first as ActionsModel,
                second as (Any?) -> Unit,
                bits, composer, nextBits
            )
            1 -> actionsLoading(
                first as Loading,
                second as () -> Unit,
                bits, composer, nextBits
            )
            2 -> armingListItem(
                first as ListItem,
                second as (Any?) -> Unit,
                bits, composer, nextBits
            )
            // auditContent and detectorsContent (variant 12) both take an EventsState as second
            // argument, with different first types.
            3 -> auditContent(
                first as EventsModelBase,
                second as EventsState,
                bits, composer, nextBits
            )
            // Variants 4 and 15 take a ColumnScope as first, so a receiver scope is passed on as
            // an ordinary argument.
            4 -> cameraEventsContent(
                first as ColumnScope,
                second as () -> Unit,
                bits, composer, nextBits
            )
            5 -> updateExportStarter(
                first as Bundle,
                second as () -> Unit,
                bits, composer, nextBits
            )
            // Variants 6 and 7 share the Style argument but take a single Curve or a list of them.
            6 -> chartCurve(
                first as Curve,
                second as Style,
                bits, composer, nextBits
            )
            7 -> chartCurves(
                first as List<Curve>,
                second as Style,
                bits, composer, nextBits
            )
            // Clustering gets no bits/nextBits pair: the stored bits, with the lowest bit set, go
            // through updateChangedFlags, and nextBits is not used.
            8 -> Clustering(
                first as Collection<ClusterItem>,
                second as ClusterManager<ClusterItem>,
                composer, updateChangedFlags(bits or 0b0001)
            )
            // List<*> accepts a list of any element type; variant 25 uses the same cast.
            9 -> dashboardWidgetContent(
                first as String,
                second as List<*>,
                bits, composer, nextBits
            )
            10 -> dashboardIcon(
                first as ImageVector,
                second as String,
                bits, composer, nextBits
            )
            11 -> datePickerContent(
                first as DatePickerState,
                second as Locale,
                bits, composer, nextBits
            )
            12 -> detectorsContent(
                first as DetectorsModel,
                second as EventsState,
                bits, composer, nextBits
            )
            13 -> dialogRowDetails(
                first as Map<String?, String?>,
                second as () -> Unit,
                bits, composer, nextBits
            )
            14 -> recomposeVideoDownloadingProgressView(
                first as EventItemState,
                second as () -> Unit,
                bits, composer, nextBits
            )
            15 -> eventActionButtons(
                first as ColumnScope,
                second as Action,
                bits, composer, nextBits
            )
            // eventActionHandler takes the Action first, unlike variant 15, where it comes second.
            16 -> eventActionHandler(
                first as Action,
                second as (Any?) -> Unit,
                bits, composer, nextBits
            )
            17 -> geoMap(
                first as GeoSource,
                second as CameraPositionState,
                bits, composer, nextBits
            )
            // first must be an Array whose elements are spread as MapEffect's vararg keys, so an
            // array of three items gives three keys.
            18 -> MapEffect(
                *(first as Array<Any?>),
                block = second as suspend CoroutineScope.(GoogleMap) -> Unit,
                composer, updateChangedFlags(bits or 0b0001)
            )
            // Same block cast as variant 18, but first is passed whole as the single key, without
            // the Array cast.
            19 -> MapEffect(
                first,
                block = second as suspend CoroutineScope.(GoogleMap) -> Unit,
                composer, updateChangedFlags(bits or 0b0001)
            )
            20 -> restartVideo(
                first as CameraModel,
                second as () -> Unit,
                bits, composer, nextBits
            )
            // Both arguments of overLimit are lambdas: one with no parameters first and one with a
            // single parameter second.
            21 -> overLimit(
                first as () -> Unit,
                second as (Any?) -> Unit,
                bits, composer, nextBits
            )
            // prefNavigation gets the NavController and the NavTarget directly.
            22 -> prefNavigation(
                first as NavController,
                second as NavTarget,
                bits, composer, nextBits
            )
            23 -> toolbarContent(
                first as MulticamModel,
                second as MulticamState,
                bits, composer, nextBits
            )
            // (Any?, Any?) -> Unit is the only two-parameter lambda cast among the variants.
            24 -> widgetFrame(
                first as Widget,
                second as (Any?, Any?) -> Unit,
                bits, composer, nextBits
            )
            25 -> widgetFrameList(
                first as List<Widget?>,
                second as List<*>,
                bits, composer, nextBits
            )
            // Variant 26 is the last numbered case; every other value, including 27 and negatives,
            // reaches widgetTableBase.
            26 -> widgetLayoutFrame(
                first as List<Widget>,
                second as Layout,
                bits, composer, nextBits
            )
            else -> widgetTableBase(
                first as BoxScope,
                second as String,
                bits, composer, nextBits
            )
        }
    }
}
