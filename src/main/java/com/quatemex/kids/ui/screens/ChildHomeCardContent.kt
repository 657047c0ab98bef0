/*
 * Renders the child home card: a header, then either a zeroed red time with the lock reason or the
 * remaining time, then a row with a dial button and an extend-time button. The lock flag and
 * reason are read from State, so recomposition follows lock changes. The hours, minutes and
 * seconds are fixed constructor values, so new times need a new instance. The dial button reports
 * a whitelisted launch to TimeLimitManager before opening the dialer. The extend button only sets
 * showExtendDialog, leaving the dialog to whatever observes that state.
 */
package com.quatemex.kids.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatemex.kids.service.TimeLimitManager

/**
 * The hours, minutes and seconds are read only in the unlocked branch. While isLocked is true they
 * are ignored.
 */
internal class ChildHomeCardContent(
    private val hours: Int,
    private val minutes: Int,
    private val seconds: Int,
    private val isLocked: State<Boolean>,
    private val lockReason: State<String>,
    private val context: Context,
    private val showExtendDialog: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // ── 헤더 텍스트 ──────────────────────────────────────────────────
            Text(
                text = if (isLocked.value) "스마트폰 사용 제한 중" else "오늘 남은 사용 시간",
                color = if (isLocked.value) Color(0xFFC62828) else Color.Gray,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(12.dp))

            // When locked, the time is always shown as zero, whatever the stored hours, minutes
            // and seconds are.
            if (isLocked.value) {
                Text(
                    text = "00 : 00",
                    color = Color(0xFFC62828),
                    fontSize = 42.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(6.dp))
                // An empty or whitespace-only reason falls back to the default end-of-time
                // message, so the line is never blank.
                Text(
                    text = lockReason.value.ifBlank { "사용 시간이 종료되었습니다." },
                    color = Color(0xFFC62828),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            } else {
                // With one hour or more, seconds are dropped: hours=1, minutes=5 gives "01시간 05분".
                // Under an hour, seconds appear instead: hours=0, minutes=4, seconds=7 gives "04분
                // 07초".
                val timeText = if (hours > 0) {
                    String.format("%02d시간 %02d분", hours, minutes)
                } else {
                    String.format("%02d분 %02d초", minutes, seconds)
                }
                Text(
                    text = timeText,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "화이트리스트 앱 사용 시 시간 차감 없음",
                    color = Color(0xFF2E7D32),
                    fontSize = 12.sp
                )
            }

            Spacer(modifier = Modifier.height(18.dp))

            // ── 전화 · 사용시간 연장 버튼 ──────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons take weight 1f, so they split the row width equally after the 8dp
                // gap. This button sends ACTION_DIAL with an empty tel: URI, which opens the
                // dialer with no number filled in. The TimeLimitManager notice is sent before
                // startActivity.
                OutlinedButton(
                    onClick = {
                        TimeLimitManager.notifyWhitelistedAppLaunched("com.samsung.android.dialer", 5_000L)
                        context.startActivity(Intent(Intent.ACTION_DIAL).apply { data = Uri.parse("tel:") })
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(8.dp, 10.dp)
                ) {
                    Text("전화", fontSize = 12.sp, textAlign = TextAlign.Center)
                }

                // Only flips the shared flag. Nothing here resets it, so closing the dialog must
                // set it back to false.
                Button(
                    onClick = { showExtendDialog.value = true },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(8.dp, 10.dp)
                ) {
                    Text("사용시간연장", fontSize = 11.sp, textAlign = TextAlign.Center)
                }
            }
        }
    }
}
