/*
 * Draws one policy entry of the server and security tab as a rounded, surface-colored card with
 * 2dp elevation. The class holds the policy, context, coroutine scope, database and three PIN text
 * states handed in by its caller. Its invoke draws the card and hands the card body to
 * ServerAndSecurityTabPolicyContent, passing along those same objects.
 */
package com.quatemex.kids.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import kotlinx.coroutines.CoroutineScope

/**
 * 서버 및 보안 탭 목록의 카드 항목입니다.
 */
internal class ServerAndSecurityTabPolicyItem(
    private val policy: AppPolicyEntity,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val db: AppDatabase,
    private val oldPin: MutableState<String>,
    private val newPin: MutableState<String>,
    private val newPinConfirm: MutableState<String>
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
        // The PIN fields are passed as MutableState holders rather than strings, so text typed in
        // the content lives in state owned by the caller and survives recomposition of this card;
        // this is the Card's column scope receiver.
        ServerAndSecurityTabPolicyContent(policy, context, coroutineScope, db, oldPin, newPin, newPinConfirm)(this)
    }
    }
}
