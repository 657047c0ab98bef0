/*
 * Renders one row of a lazy usage list by looking up the item at the given index and showing its
 * foreground time as minutes and seconds inside a rounded, slightly raised card.
 */
package com.quatemex.kids.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Per-item content for the usage report list: a card showing the app's foreground time
 * split into minutes and seconds.
 */
internal class UsageReportItemContent(private val items: List<AppUsageStatItem>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, so the list that sizes the lazy list must be this same
        // list.
        val item = items[index]
        val totalSeconds = item.totalTimeInForegroundSeconds
        // For a whole-number total of 125 seconds, minutes is 2 and seconds is 5.
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        Card(
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
        ) {
            UsageReportCardContent(minutes = minutes, seconds = seconds, item = item)
        }
    }
}
