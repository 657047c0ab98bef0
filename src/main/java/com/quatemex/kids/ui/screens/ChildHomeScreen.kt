package com.quatemex.kids.ui.screens

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quatemex.kids.QuateMexApp
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.remote.QuateMexApiClient
import com.quatemex.kids.service.TimeLimitManager
import com.quatemex.kids.util.SecurityUtils
import com.quatemex.kids.util.SmsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ChildHomeScreen(onOpenParentSettings: () -> Unit) {
    val context = LocalContext.current
    val db = remember { AppDatabase.getInstance(context) }
    val coroutineScope = rememberCoroutineScope()
    val remainingSeconds by TimeLimitManager.remainingSecondsFlow.collectAsState()
    val isLocked = TimeLimitManager.isLockedFlow.collectAsState()
    val lockReason = TimeLimitManager.lockReasonFlow.collectAsState()
    val showExtendDialog = remember { mutableStateOf(false) }
    val launcherApps = remember { mutableStateOf<List<AppLauncherItem>>(emptyList()) }
    var showPinDialog by remember { mutableStateOf(false) }
    var pinInput by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf(false) }
    var extendReason by remember { mutableStateOf("") }
    var extendMinutes by remember { mutableStateOf("30") }
    var extendJob by remember { mutableStateOf<Job?>(null) }

    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { TimeLimitManager.refreshRemainingSeconds(context) }
    }
    // Whitelisted rows with label and icon from the PackageManager; the stored name when it has none
    LaunchedEffect(Unit) {
        db.whitelistAppDao().getAllWhitelistAppsFlow().collect { apps ->
            launcherApps.value = withContext(Dispatchers.IO) {
                val pm = context.packageManager
                apps.map { app ->
                    val info = try { pm.getApplicationInfo(app.packageName, 0) } catch (_: Exception) { null }
                    AppLauncherItem(app.packageName, info?.let { pm.getApplicationLabel(it).toString() } ?: app.appName, info?.loadIcon(pm))
                }
            }
        }
    }
    // QuateMex counts as in front while this screen is resumed
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME || event == Lifecycle.Event.ON_PAUSE) {
                TimeLimitManager.setQuateMexForeground(event == Lifecycle.Event.ON_RESUME)
                QuateMexApp.setAppInForeground(event == Lifecycle.Event.ON_RESUME)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ForegroundObserverDisposable(lifecycleOwner, observer)
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("QuateMex Kids", fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = { pinInput = ""; pinError = false; showPinDialog = true }) {
                Icon(Icons.Default.Settings, contentDescription = "부모 설정")
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            val hours = (remainingSeconds / 3600).toInt()
            val minutes = (remainingSeconds % 3600 / 60).toInt()
            val seconds = (remainingSeconds % 60).toInt()
            with(ChildHomeCardContent(hours, minutes, seconds, isLocked, lockReason, context, showExtendDialog)) { Content() }
        }
        Spacer(modifier = Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("사용 가능한 앱", fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            with(LauncherCountBadge(launcherApps)) { Content() }
        }
        Spacer(modifier = Modifier.height(8.dp))
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(launcherApps.value, key = { it.packageName }) { item ->
                Column(
                    modifier = Modifier.clickable(onClick = LaunchAppAction(context, item)).padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    val icon = remember(item) { try { item.iconDrawable?.toBitmap(96, 96)?.asImageBitmap() } catch (_: Exception) { null } }
                    if (icon != null) {
                        Image(icon, contentDescription = null, modifier = Modifier.size(48.dp))
                    } else {
                        Spacer(modifier = Modifier.size(48.dp))
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(item.appName, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }

    if (showExtendDialog.value) {
        AlertDialog(
            onDismissRequest = { showExtendDialog.value = false },
            title = { Text("사용시간 연장 요청", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    OutlinedTextField(
                        value = extendReason,
                        onValueChange = { extendReason = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("연장 사유") },
                        singleLine = true
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = extendMinutes,
                        onValueChange = { extendMinutes = it.filter { c -> c.isDigit() } },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("연장 시간 (분)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showExtendDialog.value = false
                    val minutes = extendMinutes.toIntOrNull() ?: 30
                    val reason = extendReason
                    // Only one request waits for approval at a time
                    extendJob?.cancel()
                    extendJob = coroutineScope.launch(Dispatchers.IO) {
                        val policy = db.appPolicyDao().getPolicy()
                        val child = policy?.childPhoneNumber?.takeIf { it.isNotBlank() } ?: "01012345678"
                        // An unreachable server gives null: the SMS still goes with a time-based id
                        val res = QuateMexApiClient.requestExtension(child, minutes, reason, policy?.parentPhoneNumber, context)
                        val requestId = res?.get("request_id")?.asString ?: ("req_" + System.currentTimeMillis())
                        withContext(Dispatchers.Main) {
                            SmsHelper.openSmsApp(context, policy?.getParentPhoneList() ?: emptyList(), minutes, reason, requestId)
                            Toast.makeText(context, "부모님께 보낼 문자를 확인하고 '전송(↑)' 버튼을 눌러주세요.", Toast.LENGTH_LONG).show()
                        }
                        // Poll every 4 seconds until the parent's approval arrives
                        var approved: Int? = null
                        while (approved == null) {
                            delay(4000)
                            approved = TimeLimitManager.syncRemoteApproval(context)
                        }
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "부모님이 ${approved}분 연장을 승인하셨습니다!", Toast.LENGTH_LONG).show()
                        }
                    }
                }) { Text("문자 보내기") }
            },
            dismissButton = { TextButton(onClick = { showExtendDialog.value = false }) { Text("취소") } }
        )
    }

    if (showPinDialog) {
        AlertDialog(
            onDismissRequest = { showPinDialog = false },
            title = { Text("부모 비밀번호 확인", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    OutlinedTextField(
                        value = pinInput,
                        onValueChange = { pinInput = it.filter { c -> c.isDigit() } },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("비밀번호 (PIN)") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true
                    )
                    if (pinError) {
                        Spacer(modifier = Modifier.height(6.dp))
                        Text("비밀번호가 일치하지 않습니다.", color = Color(0xFFC62828), fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    coroutineScope.launch {
                        val storedHash = withContext(Dispatchers.IO) { db.appPolicyDao().getPolicy()?.parentPinHash ?: "" }
                        if (SecurityUtils.verifyPin(pinInput, storedHash)) {
                            showPinDialog = false
                            onOpenParentSettings()
                        } else {
                            pinError = true
                            pinInput = ""
                        }
                    }
                }) { Text("확인") }
            },
            dismissButton = { TextButton(onClick = { showPinDialog = false }) { Text("취소") } }
        )
    }
}
