/*
 * Renders a phone-number settings card for one child number and a list of parent numbers, editing
 * state that the caller owns and passes in. Every field strips non-digits before writing back to
 * childPhoneState or the shared parentPhones list. Adding and removing rows changes the snapshot
 * list directly, which recomposes the loop. Nothing is persisted until the save button launches
 * saveParentPhones on the supplied scope with the policy, database, list, child-number state and
 * context.
 */
package com.quatemex.kids.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 전화번호 1~5개 카드 행. 번호 입력 시 숫자만 허용 (KeyboardType.Phone + 숫자 필터).
internal class ServerAndSecurityTabPhoneContent(
    private val parentPhones: SnapshotStateList<String>,
    private val coroutineScope: CoroutineScope,
    private val policy: AppPolicyEntity,
    private val db: AppDatabase,
    private val context: Context,
    private val childPhoneState: MutableState<String>
) {
    /**
     * The operator lets an instance be called like a function inside a card; it keeps no state of
     * its own and edits only the caller's states.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // Delegating through the MutableState makes each edit visible to the caller and to the
        // save call, which receives childPhoneState itself rather than this local.
        var childPhone by childPhoneState
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "전화번호 연동 설정", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(4.dp))
            Text(text = "앱 삭제 후 재설치 시에도 전화번호를 Key로 홈서버에서 복원합니다.", color = Color.Gray, fontSize = 12.sp)
            Spacer(modifier = Modifier.height(12.dp))
            // Non-digits are dropped on every change, e.g. pasting "010-1234-5678" stores
            // "01012345678"; the Phone keyboard alone would still allow dashes and plus signs.
            OutlinedTextField(
                value = childPhone,
                onValueChange = { childPhone = it.filter { c -> c.isDigit() } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("아이 휴대폰 번호") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = "부모 휴대폰 번호 (N개 등록)", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(2.dp))
            Text(text = "시간 연장 요청 시 등록된 부모님 번호로 1-클릭 승인 문자가 무료 전송됩니다.", color = Color.Gray, fontSize = 11.sp)
            Spacer(modifier = Modifier.height(6.dp))
            // Iterates by index over the current size, so any add or remove redraws the rows; an
            // empty list renders no rows, leaving only the add button.
            for (index in 0 until parentPhones.size) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = parentPhones[index],
                        onValueChange = { newText -> parentPhones[index] = newText.filter { it.isDigit() } },
                        modifier = Modifier.weight(1f),
                        label = { Text("부모 번호 ${index + 1}") },
                        placeholder = { Text("숫자만 입력") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true
                    )
                    // 번호가 하나뿐이면 삭제 버튼을 숨김
                    if (parentPhones.size > 1) {
                        Spacer(modifier = Modifier.width(8.dp))
                        // The bounds check covers a click whose captured index is stale because
                        // the list already shrank before recomposition.
                        IconButton(onClick = {
                            if (index >= 0 && index < parentPhones.size) {
                                // Later entries shift down, so the row labelled 3 becomes 2 on the
                                // next recomposition.
                                parentPhones.removeAt(index)
                            }
                        }) {
                            Icon(imageVector = Icons.Default.Delete, contentDescription = "삭제")
                        }
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
            }
            // 최대 5개까지 추가 가능
            if (parentPhones.size < 5) {
                // Shown only below five entries; with four, a click adds an empty string, the size
                // reaches five and the button disappears. Blank entries stay in the list until
                // removed.
                OutlinedButton(
                    onClick = { parentPhones.add("") },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("+ 번호 추가")
                }
                // This spacer is inside the condition, so at five entries the save button follows
                // the last row's 8dp spacer directly.
                Spacer(modifier = Modifier.height(12.dp))
            }
            Button(
                onClick = {
                    coroutineScope.launch {
                        // The live list and state objects are passed, not copies, and the work
                        // runs in the supplied scope rather than one tied to this composable.
                        saveParentPhones(policy, parentPhones, db, childPhoneState, context)
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("저장")
            }
        }
    }
}
