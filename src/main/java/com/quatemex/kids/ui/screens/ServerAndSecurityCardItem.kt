package com.quatemex.kids.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import kotlinx.coroutines.CoroutineScope

/**
 * Only callable inside a lazy list item scope. Every argument is passed unchanged to
 * ServerAndSecurityCardContent, which does the actual work; this function adds only the card's
 * shape, colour and elevation.
 */
@Composable
fun LazyItemScope.ServerAndSecurityCardItem(
    parentPhones: SnapshotStateList<String>,
    coroutineScope: CoroutineScope,
    policy: AppPolicyEntity?,
    db: AppDatabase,
    context: Context,
    childPhoneState: MutableState<String>
) {
    Card(
        content = {
            com.quatemex.kids.ui.screens.ServerAndSecurityCardContent(parentPhones, coroutineScope, policy, db, context, childPhoneState)
        },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    )
}
