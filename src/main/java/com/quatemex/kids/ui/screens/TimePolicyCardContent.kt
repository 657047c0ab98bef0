/*
 * Draws one allowed time slot as a row, with the label, the "start ~ end" range and the day list
 * on the left and a delete button on the right. It is an extension on the slot entity, so it reads
 * the fields from the receiver, and delete passes that same entity to the DAO.
 */
package com.quatemex.kids.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AllowedTimeSlotEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// One slot's card body: label, time range and days, with a delete button.
@Composable
fun AllowedTimeSlotEntity.TimePolicyCardContent(scope: CoroutineScope, db: AppDatabase) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight lets the text column take whatever width the icon button leaves, which keeps
        // the button at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Spacer(Modifier.height(2.dp))
            Text("$startTime ~ $endTime", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
            Text(daysOfWeek, color = Color.Gray, fontSize = 12.sp)
        }
        // The delete runs on the IO dispatcher in the given scope, and the click does not wait for
        // it; the entity passed is this receiver.
        IconButton(onClick = { scope.launch(Dispatchers.IO) { db.timeSlotDao().delete(this@TimePolicyCardContent) } }) {
            Icon(imageVector = Icons.Default.Delete, contentDescription = "삭제")
        }
    }
}
