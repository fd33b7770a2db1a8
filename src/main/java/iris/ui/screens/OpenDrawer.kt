/*
 * Animates the drawer open and suspends until the open animation completes.
 */
package iris.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
