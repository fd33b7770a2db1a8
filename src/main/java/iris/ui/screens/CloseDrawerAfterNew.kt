/*
 * Animates the drawer closed and suspends until the close animation completes.
 */
package iris.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerAfterNew(drawerState: DrawerState) {
    drawerState.close()
}
