package com.pelrafen.an4.ui.main

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.camera.CameraView
import com.pelrafen.an4.ui.dashboards.dashboard_dialog.DashboardWidgetView
import com.pelrafen.an4.ui.detectors.DetectorsView
import com.pelrafen.an4.ui.utils.NavTarget
import com.bumble.appyx.components.backstack.BackStack
import com.bumble.appyx.navigation.composable.AppyxNavigationContainer
import com.bumble.appyx.navigation.modality.NodeContext
import com.bumble.appyx.navigation.node.Node
import com.bumble.appyx.navigation.node.node
import timber.log.Timber

/**
 * Root node whose children are built from NavTarget values on backStack, so that stack decides
 * which screen is shown.
 */
class NavHostNode(
    private val backStack: BackStack<NavTarget>,
    context: NodeContext,
) : Node<NavTarget>(
    appyxComponent = backStack,
    nodeContext = context,
) {

    @Composable
    override fun Content(modifier: Modifier) {
        // imePadding shrinks the container by the soft keyboard's height, once for every child
        // screen, so focused fields stay visible.
        AppyxNavigationContainer(
            backStack = backStack,
            modifier = Modifier
                .fillMaxSize()
                .imePadding(),
        )
    }

    /**
     * Called for each target placed on backStack. Each branch wraps one screen composable in a
     * child node. Targets not listed fall to the else branch and get PlaceholderView rather than
     * an error.
     */
    override fun buildChildNode(navTarget: NavTarget, bc: NodeContext): Node<*> {
        // Logs both the route and the whole target, so every field of the target reaches the log.
        Timber.i("SHOW SCREEN ${navTarget.route} $navTarget")
        // Targets the user has no access to are checked before any screen is chosen
        return if (!navTarget.access) {
            // This check comes before every branch, Login included, so a target with access false
            // always shows DeniedAccess.
            node(bc) { DeniedAccess(navTarget) }
        } else when (navTarget) {
            is NavTarget.Login -> node(bc) { LoginView(navTarget) }

            is NavTarget.SettingsScreen ->
                node(bc) { SettingsView(navTarget) }

            is NavTarget.Dashboard ->
                node(bc) { DashboardView(navTarget) }

            is NavTarget.DashboardWidget ->
                node(bc) { DashboardWidgetScreen(navTarget) }

            is NavTarget.DashboardDialog ->
                node(bc) {
                    DashboardWidgetView(navTarget.title, navTarget.widgets)
                }

            is NavTarget.Profile ->
                node(bc) {
                    ProfileView(navTarget.reinit)
                }

            is NavTarget.Multicam -> node(bc) { MulticamView() }

            is NavTarget.Camera -> node(bc) {
                // All five Camera fields are passed through unchanged. The target alone decides
                // which camera, storage and time are opened.
                CameraView(
                    serverId = navTarget.serverId,
                    cameraId = navTarget.cameraId,
                    storageId = navTarget.storageId,
                    targetTime = navTarget.targetTime,
                    targetState = navTarget.targetState
                )
            }

            is NavTarget.Events ->
                node(bc) {
                    DetectorsView(navTarget.serverId, navTarget.cameraId)
                }

            is NavTarget.Alerts -> node(bc) { AlertsView() }
            is NavTarget.Dashboards -> node(bc) { DashboardsView() }
            is NavTarget.Actions -> node(bc) { ActionsView() }
            is NavTarget.Map -> node(bc) { MapView(navTarget) }
            is NavTarget.Plan -> node(bc) { PlanView(navTarget) }
            is NavTarget.Audit -> node(bc) { AuditView(navTarget) }
            is NavTarget.Face -> node(bc) { FaceView(navTarget) }
            is NavTarget.Vmda -> node(bc) { VmdaView(navTarget) }
            is NavTarget.Auto -> node(bc) { AutoView(navTarget) }
            is NavTarget.BarcodeScanner -> node(bc) { BarcodeScannerView() }
            is NavTarget.Debug -> node(bc) { DebugView() }
            is NavTarget.Persons -> node(bc) { PersonsView() }
            is NavTarget.Scaner -> node(bc) { ScanerView() }
            is NavTarget.Statistics -> node(bc) { StatisticsView() }
            is NavTarget.Bookmarks -> node(bc) { BookmarksView() }
            is NavTarget.NotificationsPush -> node(bc) { NotificationsPushView() }
            is NavTarget.NotificationsLocal -> node(bc) { NotificationsLocalView() }
            is NavTarget.ServerInformation -> node(bc) { ServerInformationView(navTarget) }
            is NavTarget.HostsInformation -> node(bc) { HostsInformationView(navTarget) }
            is NavTarget.Arming -> node(bc) { ArmingView() }
            else -> node(bc) { PlaceholderView() }
        }
    }
}
