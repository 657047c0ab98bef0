package com.quatemex.kids.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import com.quatemex.kids.util.SecurityUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun OnboardingScreen(onOnboardingComplete: () -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val pin = remember { mutableStateOf("") }
    val pinConfirm = remember { mutableStateOf("") }
    val childPhone = remember { mutableStateOf("") }
    val parentPhones = remember { mutableStateListOf("") }
    var errorText by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text("QuateMex Kids 초기 설정", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(12.dp))
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            OnboardingScreenColumnContent(parentPhones, pin, pinConfirm, childPhone)
        }
        if (errorText.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(errorText, color = Color(0xFFC62828), fontSize = 13.sp)
        }
        Spacer(modifier = Modifier.height(16.dp))
        Button(
            onClick = {
                // The checks OnboardingScreenColumnContent leaves to this screen
                errorText = when {
                    pin.value.isEmpty() -> "비밀번호를 입력해 주세요."
                    pin.value != pinConfirm.value -> "비밀번호가 일치하지 않습니다."
                    childPhone.value.isBlank() -> "아이 휴대폰 번호를 입력해 주세요."
                    parentPhones.all { it.isBlank() } -> "부모 휴대폰 번호를 하나 이상 입력해 주세요."
                    else -> ""
                }
                if (errorText.isEmpty()) {
                    coroutineScope.launch(Dispatchers.IO) {
                        val db = AppDatabase.getInstance(context)
                        val policy = (db.appPolicyDao().getPolicy() ?: AppPolicyEntity())
                            .copy(parentPinHash = SecurityUtils.hashPin(pin.value))
                        // Stores the policy with the PIN hash and both numbers in one write
                        saveParentPhones(policy, parentPhones, db, childPhone, context)
                        context.getSharedPreferences("quatemex_prefs", Context.MODE_PRIVATE)
                            .edit().putBoolean("onboarding_completed", true).apply()
                        withContext(Dispatchers.Main) { onOnboardingComplete() }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("설정 완료", fontSize = 16.sp)
        }
    }
}
