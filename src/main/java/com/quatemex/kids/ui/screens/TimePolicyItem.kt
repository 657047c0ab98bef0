/*
 * Renders one time slot from the list as a rounded, lightly elevated card in the surface color.
 * The card's contents are delegated to the slot's card-content composable, which is given the
 * coroutine scope and database it needs.
 */
package com.quatemex.kids.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AllowedTimeSlotEntity
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.TimePolicyItem(
    index: Int,
    items: List<AllowedTimeSlotEntity>,
    scope: CoroutineScope,
    db: AppDatabase
) {
    // The index must be within the bounds of items, or this lookup throws.
    val slot = items[index]
    Card(
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        slot.TimePolicyCardContent(scope = scope, db = db)
    }
}
