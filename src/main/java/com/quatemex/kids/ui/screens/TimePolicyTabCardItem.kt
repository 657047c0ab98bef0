/*
 * Draws the card that turns the phone-usage restriction on or off in the time policy tab. It shows
 * a bold title, a gray subtitle that follows the current flag, and a Switch bound to that same
 * flag. Toggling writes the new flag into the shared state and then calls savePolicy with the
 * policy, database, scope, context and weekday and weekend minute states, so the saved policy
 * carries the latest values.
 */
package com.quatemex.kids.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import kotlinx.coroutines.CoroutineScope

/**
 * Every field is supplied by the caller, and edits go through the shared state objects, so other
 * readers of those holders see the change.
 */
internal class TimePolicyTabCardItem(
    private val isRestrictionEnabled: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val policy: AppPolicyEntity,
    private val db: AppDatabase,
    private val weekdayMinutes: MutableIntState,
    private val weekendMinutes: MutableIntState,
    private val context: Context
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column {
                Text("스마트폰 사용 제한 적용", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                // Reading value during composition makes the subtitle recompose when the flag
                // flips; for example, turning the switch off swaps in the restrictions-paused
                // message.
                Text(
                    text = if (isRestrictionEnabled.value) "설정된 시간 및 규칙에 따라 잠금" else "모든 제한 일시 해제 중",
                    color = Color.Gray,
                    fontSize = 12.sp
                )
            }
            // remember keyed on every captured object keeps one callback instance across
            // recompositions and rebuilds it only when one of those objects is replaced.
            val onRestrictionToggle = remember(isRestrictionEnabled,coroutineScope,policy,db,weekdayMinutes,weekendMinutes,context) { { it: Boolean ->
               isRestrictionEnabled.value = it
               // The flag is written first, so the holder passed to savePolicy already contains
               // the new setting when the save starts.
               savePolicy(coroutineScope,policy,db,isRestrictionEnabled,weekdayMinutes,weekendMinutes,context)
               // Ending with Unit gives the lambda the (Boolean) -> Unit shape onCheckedChange
               // expects, whatever savePolicy returns.
               Unit
            } }
            // checked reads the same state, so the switch changes position only through the write
            // in onRestrictionToggle.
            Switch(
                checked = isRestrictionEnabled.value,
                onCheckedChange = onRestrictionToggle
            )
        }
    }
    }
}
