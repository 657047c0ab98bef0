/*
 * Offers two card composables that back up the child's app policy through QuateMexApiClient or
 * restore it. The extension version, callable only inside a lazy list item, wraps
 * ServerAndSecurityTabPhoneContent in a styled card. The other draws the card itself, with a
 * title, a subtitle and two buttons. Once a child phone number is entered, those buttons launch
 * backupPolicyToServer or restorePolicyFromServer in the caller's coroutine scope. Both functions
 * set the shared isSyncing state to true and clear it on the main thread when they finish, and
 * both buttons stay disabled while it is true.
 */
package com.quatemex.kids.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Only callable inside a lazy list item scope. Every argument is passed unchanged to
 * ServerAndSecurityTabPhoneContent, which does the actual work; this function adds only the card's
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
    // A null policy is replaced by a default AppPolicyEntity before it reaches
    // ServerAndSecurityTabPhoneContent, and the result is then invoked with the Card's ColumnScope
    // as receiver.
    Card(
        content = {
            ServerAndSecurityTabPhoneContent(parentPhones, coroutineScope, policy ?: AppPolicyEntity(), db, context, childPhoneState)(this)
        },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    )
}

/**
 * Both buttons require a non-blank child phone number. The entity may be null and is passed
 * through to backupPolicyToServer unchanged.
 */
@Composable
internal fun ServerAndSecurityCardItem(
        context: Context,
        scope: CoroutineScope,
        entity: AppPolicyEntity?,
        database: AppDatabase,
        childPhone: MutableState<String>,
        isSyncing: MutableState<Boolean>
) {
        // The shape, colour and elevation match the extension overload, so both variants look the
        // same in a list.
        Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
                Column(modifier = Modifier.padding(16.dp)) {
                        Text("홈서버 데이터 동기화 & 원격 관리", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        Spacer(Modifier.height(4.dp))
                        // The subtitle is fixed text and does not change with the result of a sync
                        // or a restore.
                        Text(
                                "홈서버(http://203.0.113.10:3020) 인프라와 양방향 동기화",
                                color = Color.Gray,
                                fontSize = 12.sp
                        )
                        Spacer(Modifier.height(12.dp))

                        // Both buttons take weight 1f in a full-width row, so they share what is
                        // left after the 8 dp gap. For example, a 328 dp row gives each button 160
                        // dp.
                        Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                        ) {
                                // Reading isSyncing.value for enabled makes this composable
                                // recompose when the flag changes, so the button turns on again
                                // once the request finishes.
                                Button(
                                        onClick = {
                                                if (childPhone.value.isBlank()) {
                                                        // onClick already runs on the main thread, so this
                                                        // toast needs no dispatcher switch, unlike the
                                                        // toasts shown after the suspend calls.
                                                        Toast.makeText(
                                                                        context,
                                                                        "자녀 전화번호를 먼저 입력해주세요.",
                                                                        Toast.LENGTH_SHORT
                                                                )
                                                                .show()
                                                } else {
                                                        // backupPolicyToServer suspends and onClick is not a
                                                        // coroutine, so the work runs in the caller's scope.
                                                        // Cancelling that scope cancels a request in flight.
                                                        scope.launch {
                                                                // When entity is null, backupPolicyToServer sends
                                                                // default limits. The slots and the whitelist are
                                                                // always read from database, whatever entity holds.
                                                                backupPolicyToServer(
                                                                        entity,
                                                                        database,
                                                                        context,
                                                                        isSyncing,
                                                                        childPhone
                                                                )
                                                        }
                                                }
                                        },
                                        modifier = Modifier.weight(1f),
                                        enabled = !isSyncing.value
                                ) {
                                        // Both labels stay the same during a request; only the
                                        // disabled state shows that a sync is running.
                                        Text("동기화")
                                }

                                // Same blank-number check as the sync button. Only the context,
                                // the syncing flag and the phone number go to restorePolicyFromServer. The
                                // entity and database do not.
                                OutlinedButton(
                                        onClick = {
                                                if (childPhone.value.isBlank()) {
                                                        Toast.makeText(
                                                                        context,
                                                                        "자녀 전화번호를 먼저 입력해주세요.",
                                                                        Toast.LENGTH_SHORT
                                                                )
                                                                .show()
                                                } else {
                                                        // The launch is tied to scope, not to this
                                                        // composable, so a request keeps running after the
                                                        // card leaves composition as long as scope is still
                                                        // active.
                                                        scope.launch {
                                                                // This card never reloads entity itself, so restored
                                                                // values reach it only if the caller reads the
                                                                // policy from the database again.
                                                                restorePolicyFromServer(
                                                                        context,
                                                                        isSyncing,
                                                                        childPhone
                                                                )
                                                        }
                                                }
                                        },
                                        modifier = Modifier.weight(1f),
                                        enabled = !isSyncing.value
                                ) {
                                        Text("원격 관리")
                                }
                        }
                }
        }
}
