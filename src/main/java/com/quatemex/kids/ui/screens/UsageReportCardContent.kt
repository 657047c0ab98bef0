/*
 * Draws one usage report row, with the app name on the left and its time in minutes and seconds on
 * the right; the caller has already split the time into the two counts.
 */
package com.quatemex.kids.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One app's row in the usage report: name and today's foreground time.
@Composable
fun UsageReportCardContent(minutes: Long, seconds: Long, item: AppUsageStatItem) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives a long app name the spare width, so the time stays at the right edge.
        Text(item.appName, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, modifier = Modifier.weight(1f))
        // No units are computed here, so minutes = 3 and seconds = 7 show as "3분 7초".
        Text("${minutes}분 ${seconds}초", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
    }
}
