/*
 * Hosts the app's screen navigation: a node backed by a BackStack of NavTarget values draws the
 * navigation container for that stack and builds a child node for each target placed on it.
 * Content draws the container. buildChildNode is the factory that turns each target into a node
 * holding its screen composable. Access is checked before the target's type, so a target whose
 * access is false is never routed to its own screen. Screens are built in three ways: from a
 * NavContent class given the target, from a shared content value, or by calling a view directly
 * with fields taken from the target.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.camera.CameraView
import com.pelrafen.an4.ui.dashboards.dashboard_dialog.DashboardWidgetView
import com.pelrafen.an4.ui.detectors.DetectorsView
import com.pelrafen.an4.ui.dummy.DeniedAccess
import com.pelrafen.an4.ui.pushes.NotificationsLocalView
import com.pelrafen.an4.ui.pushes.PushNotifications
import com.pelrafen.an4.ui.arm_status.ArmingView
import com.pelrafen.an4.ui.barcode.ScanerView
import com.pelrafen.an4.ui.bookmarks.BookmarksView
import com.pelrafen.an4.ui.persons.PersonsView
import com.pelrafen.an4.ui.statistics.StatisticsView
import com.pelrafen.an4.ui.utils.NavTarget
import com.bumble.appyx.components.backstack.BackStack
import com.bumble.appyx.navigation.composable.AppyxNavigationContainer
import com.bumble.appyx.navigation.modality.NodeContext
import com.bumble.appyx.navigation.node.Node
import com.bumble.appyx.navigation.node.node
import timber.log.Timber

/**
 * The same backStack is both the Node's navigation component and the stack drawn in Content, so
 * changes to it decide which child nodes get built and shown.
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
        // The caller's modifier is applied first, then the container fills the space it is given
        // and is padded so content stays above the on-screen keyboard.
        AppyxNavigationContainer(
            backStack = backStack,
            modifier = modifier
                .fillMaxSize()
                .imePadding(),
        )
    }

    /**
     * Called for each target placed on backStack. Each branch wraps one screen composable in a
     * child node. Targets not listed fall to the else branch and get DummyView rather than
     * an error.
     */
    override fun buildChildNode(navTarget: NavTarget, bc: NodeContext): Node<*> {
        // Logs every child node that gets built, including targets that are then denied, with both
        // the route and the target's full string form.
        Timber.i("SHOW SCREEN ${navTarget.route} $navTarget")
        // Targets the user has no access to are checked before any screen is chosen
        return if (!navTarget.access) {
            // The whole denied target is handed to DeniedAccess, and no screen composable for that
            // target is created.
            node(bc) { DeniedAccess(navTarget) }
        } else when (navTarget) {
            is NavTarget.Login -> node(bc) { LoginNavContent(navTarget)(it) }

            is NavTarget.SettingsScreen ->
                node(bc) { SettingsNavContent(navTarget)(it) }

            is NavTarget.Dashboard ->
                node(bc) { DashboardNavContent(navTarget)(it) }

            is NavTarget.DashboardWidget ->
                node(bc) { DashboardWidgetNavContent(navTarget)(it) }

            is NavTarget.DashboardDialog ->
                node(bc) {
                    // The dialog's title and widget list are read straight from the target, with
                    // no NavContent wrapper in between.
                    DashboardWidgetView(navTarget.title, navTarget.widgets)
                }

            is NavTarget.Profile ->
                node(bc) {
                    // The reinit value is carried on the target, so the same Profile screen can be
                    // opened with or without it.
                    ProfileView(navTarget.reinit)
                }

            is NavTarget.Multicam -> node(bc, MulticamNavContent.content)

            is NavTarget.Camera -> node(bc) {
                // All five camera fields are forwarded by name; the target's targetTime and
                // targetState become the view's time and state arguments.
                CameraView(
                    serverId = navTarget.serverId,
                    cameraId = navTarget.cameraId,
                    storageId = navTarget.storageId,
                    time = navTarget.targetTime,
                    state = navTarget.targetState
                )
            }

            is NavTarget.Events ->
                node(bc) {
                    // The view is scoped to a single camera on a single server, both identified by
                    // fields of the target.
                    DetectorsView(navTarget.serverId, navTarget.cameraId)
                }

            is NavTarget.Alerts -> node(bc, AlertsNavContent.content)
            is NavTarget.Dashboards -> node(bc, DashboardsNavContent.content)
            is NavTarget.Actions -> node(bc, ActionsNavContent.content)
            is NavTarget.Map -> node(bc) { MapNavContent(navTarget)(it) }
            is NavTarget.Plan -> node(bc) { PlanNavContent(navTarget)(it) }
            is NavTarget.Audit -> node(bc) { AuditNavContent(navTarget)(it) }
            is NavTarget.Face -> node(bc) { FaceNavContent(navTarget)(it) }
            is NavTarget.Auto -> node(bc) { AutoNavContent(navTarget)(it) }
            is NavTarget.Vmda -> node(bc) { VmdaNavContent(navTarget)(it) }
            is NavTarget.BarcodeScanner -> node(bc, BarcodeNavContent.content)
            is NavTarget.Debug -> node(bc, DebugNavContent.content)
            is NavTarget.Persons -> node(bc) { PersonsView() }
            is NavTarget.Scaner -> node(bc) { ScanerView() }
            is NavTarget.Statistics -> node(bc) { StatisticsView() }
            is NavTarget.Bookmarks -> node(bc) { BookmarksView() }
            is NavTarget.NotificationsPush -> node(bc) { PushNotifications() }
            is NavTarget.NotificationsLocal -> node(bc) { NotificationsLocalView() }
            is NavTarget.ServerInformation -> node(bc) { ServerInfoNavContent(navTarget)(it) }
            is NavTarget.HostsInformation -> node(bc) { HostsNavContent(navTarget)(it) }
            is NavTarget.Arming -> node(bc) { ArmingView() }
            is NavTarget.Dummy -> node(bc, DummyNavContent.content)
            else -> node(bc, FallbackNavContent.content)
        }
    }
}
