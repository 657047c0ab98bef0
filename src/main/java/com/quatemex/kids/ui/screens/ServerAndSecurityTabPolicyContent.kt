/*
 * Renders the admin PIN change card as a callable class that holds the policy row, the database, a
 * scope and three PIN field states. Each field keeps at most six digits. When the button is
 * pressed, changePin checks the current PIN against the stored hash and the new PIN against its
 * confirmation. On failure it shows a toast; otherwise it writes a copy of the policy with the new
 * hash, then finishes on the main thread.
 */
package com.quatemex.kids.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import com.quatemex.kids.util.SecurityUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 관리자 비밀번호 변경 카드. 현재 PIN 확인 후 새 PIN 해시를 저장.
internal class ServerAndSecurityTabPolicyContent(
    private val policy: AppPolicyEntity,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val db: AppDatabase,
    private val oldPin: MutableState<String>,
    private val newPin: MutableState<String>,
    private val newPinConfirm: MutableState<String>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = "관리자 비밀번호 변경", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(4.dp))
            Text(text = "현재 비밀번호를 확인한 뒤 새 비밀번호로 변경합니다.", color = Color.Gray, fontSize = 12.sp)
            Spacer(modifier = Modifier.height(12.dp))
            PinField(oldPin, "현재 비밀번호")
            Spacer(modifier = Modifier.height(8.dp))
            PinField(newPin, "새 비밀번호")
            Spacer(modifier = Modifier.height(8.dp))
            PinField(newPinConfirm, "새 비밀번호 확인")
            Spacer(modifier = Modifier.height(12.dp))
            Button(onClick = { changePin() }, modifier = Modifier.fillMaxWidth()) {
                Text("비밀번호 변경")
            }
        }
    }

    @Composable
    private fun PinField(pin: MutableState<String>, label: String) {
        // A change longer than six characters is dropped whole; otherwise non-digits are removed.
        // Pasting "12a4" stores "124", while a seven-character paste leaves the field unchanged.
        OutlinedTextField(
            value = pin.value,
            onValueChange = { if (it.length <= 6) pin.value = it.filter { c -> c.isDigit() } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true
        )
    }

    private fun changePin() {
        // The checks run in order, so a wrong current PIN is reported even when the new entries
        // also disagree. An empty new PIN, or one that differs from its confirmation, is the
        // second failure.
        val message = when {
            !SecurityUtils.verifyPin(oldPin.value, policy.parentPinHash) -> "현재 비밀번호가 올바르지 않습니다."
            newPin.value.isEmpty() || newPin.value != newPinConfirm.value -> "새 비밀번호가 비어 있거나 확인 값과 다릅니다."
            else -> null
        }
        if (message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            return
        }
        // Only the hash of the new PIN is stored, and the copy keeps every other field of the
        // policy this card was built with.
        val updated = policy.copy(parentPinHash = SecurityUtils.hashPin(newPin.value))
        // The write runs on the scope's own dispatcher. After the write returns, finishPinChange
        // runs on the main thread and receives the context and all three field states.
        coroutineScope.launch {
            db.appPolicyDao().insertOrUpdate(updated)
            withContext(Dispatchers.Main) { finishPinChange(context, oldPin, newPin, newPinConfirm) }
        }
    }
}
