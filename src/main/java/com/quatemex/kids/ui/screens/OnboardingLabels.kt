package com.quatemex.kids.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Labels and button contents for OnboardingScreenColumnContent
internal val pinLabel: @Composable () -> Unit = { Text("부모 비밀번호 (PIN, 숫자 최대 6자리)") }

internal val confirmLabel: @Composable () -> Unit = { Text("비밀번호 확인") }

internal val phoneLabel: @Composable () -> Unit = { Text("아이 휴대폰 번호") }

internal val phonePlaceholder: @Composable () -> Unit = { Text("예) 010 0000 0000") }

internal val removeIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, contentDescription = "삭제") }

internal val addButtonContent: @Composable RowScope.() -> Unit = { Text("+ 번호 추가") }

@Composable
fun ParentPhoneLabel(index: Int) {
    Text("부모 번호 ${index + 1}")
}
