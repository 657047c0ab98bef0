/*
 * Shows the size of launcherApps with a counter suffix. The list is read through MutableState, so
 * the text recomposes when the list is replaced.
 */
package com.quatemex.kids.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LauncherCountBadge(
    private val launcherApps: MutableState<List<AppLauncherItem>>
) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = "${launcherApps.value.size}개"
        )
    }
}
