/*
 * Renders the onboarding form that collects a parent PIN, its confirmation, the child's phone
 * number and a growing list of parent phone numbers. All state is owned by the caller and passed
 * in, and each field writes straight back into that state on every keystroke. The parent phone
 * list drives one row per entry. Rows can be added with the bottom button or removed while more
 * than one remains.
 */
package com.quatemex.kids.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own. The PIN and its confirmation are only collected here and never
 * compared against each other.
 */
@Composable
fun OnboardingScreenColumnContent(
    parentPhones: SnapshotStateList<String>,
    pin: MutableState<String>,
    pinConfirm: MutableState<String>,
    childPhone: MutableState<String>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // ── 부모 PIN 설정 ──────────────────────────────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            Text("1. 부모 관리자 비밀번호 (PIN)", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "자녀가 설정을 변경하거나 앱을 무단 삭제하지 못하도록 보호합니다.",
            color = Color.Gray, fontSize = 12.sp
        )
        Spacer(Modifier.height(12.dp))

        // The length check runs on the raw input before non-digits are stripped, so any edit
        // longer than six characters is dropped and the previous value stays. For example, "12a4"
        // is stored as "124", while pasting "1234567" changes nothing.
        OutlinedTextField(
            value = pin.value,
            onValueChange = { if (it.length <= 6) pin.value = it.filter { c -> c.isDigit() } },
            modifier = Modifier.fillMaxWidth(),
            label = pinLabel,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true
        )
        Spacer(Modifier.height(8.dp))
        // Uses the same six-character rule and digit filter as the PIN field, so both values are
        // held to the same format.
        OutlinedTextField(
            value = pinConfirm.value,
            onValueChange = { if (it.length <= 6) pinConfirm.value = it.filter { c -> c.isDigit() } },
            modifier = Modifier.fillMaxWidth(),
            label = confirmLabel,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true
        )

        Spacer(Modifier.height(12.dp))
        // Only digits are kept and there is no length cap, so "010-1234-5678" is stored as
        // "01012345678".
        OutlinedTextField(
            value = childPhone.value,
            onValueChange = { childPhone.value = it.filter { c -> c.isDigit() } },
            modifier = Modifier.fillMaxWidth(),
            label = phoneLabel,
            placeholder = phonePlaceholder,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true
        )

        Spacer(Modifier.height(12.dp))
        Text(
            "부모 휴대폰 번호 연동 (N개 등록 가능)",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            "자녀의 연장 요청 시 등록된 부모님 번호와 1-클릭 승인 링크가 문자 앱에 자동 입력되어 무료 전송됩니다.",
            modifier = Modifier.padding(start = 0.dp, top = 2.dp, end = 0.dp, bottom = 8.dp),
            color = Color.Gray,
            fontSize = 11.sp,
            lineHeight = 15.sp
        )

        // Reading parentPhones inside composition makes this loop recompose whenever an entry is
        // added, removed or edited. An empty list shows no rows until the add button is pressed.
        parentPhones.forEachIndexed { index, phone ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Callbacks are remembered per row index
                    val updatePhone = remember(index) { { input: String ->
                        parentPhones[index] = input.filter { c -> c.isDigit() }
                    } }
                // The field shows the current list entry at this index, and updatePhone replaces
                // that entry with its digits only.
                OutlinedTextField(
                    value = phone,
                    onValueChange = updatePhone,
                    modifier = Modifier.weight(1f),
                    label = { ParentPhoneLabel(index = index) },
                    placeholder = { Text("예) 010 0000 0000") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true
                )
                // The remove button is hidden when only one entry is left. Removing from the UI
                // can therefore shrink the list to one row but not empty it.
                if (parentPhones.size > 1) {
                    // Removing at an index shifts later entries down by one. For example, deleting
                    // index 0 of ["1","2"] leaves ["2"], and the row at index 0 then shows "2"
                    // while keeping its index-keyed callbacks.
                    val removePhone: () -> Unit = remember(index) { { parentPhones.removeAt(index) } }
                    IconButton(
                        onClick = removePhone,
                        modifier = Modifier.padding(start = 4.dp), content = removeIcon
                    )
                }
            }
        }

        Spacer(Modifier.height(4.dp))
        // Appends an empty string, which adds a new blank row at the end of the list on the next
        // recomposition.
        OutlinedButton(
            onClick = { parentPhones.add("") },
            modifier = Modifier.fillMaxWidth(),
            content = addButtonContent
        )

    }
}
