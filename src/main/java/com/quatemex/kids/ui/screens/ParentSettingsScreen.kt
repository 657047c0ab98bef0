package com.quatemex.kids.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val parentTabs = listOf("시간 정책", "허용 앱", "사용 리포트", "서버·보안")

@Composable
fun ParentSettingsScreen(onLogout: () -> Unit) {
    val context = LocalContext.current
    val db = remember { AppDatabase.getInstance(context) }
    val scope = rememberCoroutineScope()
    val policy by remember { db.appPolicyDao().getPolicyFlow() }.collectAsState(initial = null)
    var selectedTab by remember { mutableIntStateOf(0) }

    Column(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("부모 관리 설정", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onLogout) { Text("로그아웃") }
        }
        TabRow(selectedTabIndex = selectedTab) {
            parentTabs.forEachIndexed { index, title ->
                Tab(selected = selectedTab == index, onClick = { selectedTab = index }, text = { Text(title, fontSize = 13.sp) })
            }
        }
        // The policy tabs wait for the stored policy, so their fields start from it
        when (selectedTab) {
            0 -> policy?.let { TimePolicyTab(it, db, scope, context) }
            1 -> WhitelistTab(db, scope, context)
            2 -> UsageReportTab(context)
            else -> policy?.let { ServerAndSecurityTab(it, db, scope, context) }
        }
    }
}

@Composable
private fun TimePolicyTab(policy: AppPolicyEntity, db: AppDatabase, scope: CoroutineScope, context: Context) {
    val isRestrictionEnabled = remember { mutableStateOf(policy.isRestrictionEnabled) }
    val weekdayMinutes = remember { mutableIntStateOf(policy.dailyLimitWeekdayMinutes) }
    val weekendMinutes = remember { mutableIntStateOf(policy.dailyLimitWeekendMinutes) }
    val slots by remember { db.timeSlotDao().getAllSlotsFlow() }.collectAsState(initial = emptyList())
    val showAddSlotDialog = remember { mutableStateOf(false) }
    val label = remember { mutableStateOf("") }
    val startH = remember { mutableStateOf("") }
    val endH = remember { mutableStateOf("") }

    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { TimePolicyTabCardItem(isRestrictionEnabled, scope, policy, db, weekdayMinutes, weekendMinutes, context)(this) }
        item {
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("하루 사용 시간", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Spacer(Modifier.height(12.dp))
                    MinutesField(weekdayMinutes, "평일 (분)")
                    Spacer(Modifier.height(8.dp))
                    MinutesField(weekendMinutes, "주말 (분)")
                    Spacer(Modifier.height(12.dp))
                    val onSave = TimePolicyTabActionLambda(scope, policy, db, isRestrictionEnabled, weekdayMinutes, weekendMinutes, context)
                    Button(onClick = { onSave() }, modifier = Modifier.fillMaxWidth()) { Text("사용 시간 저장") }
                }
            }
        }
        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("허용 시간대", fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f))
                OutlinedButton(onClick = {
                    label.value = ""; startH.value = ""; endH.value = ""
                    showAddSlotDialog.value = true
                }) { Text("+ 시간대 추가") }
            }
        }
        items(slots.size, key = { slots[it].id }) { index -> TimePolicyItem(index, slots, scope, db) }
    }

    if (showAddSlotDialog.value) {
        AlertDialog(
            onDismissRequest = { showAddSlotDialog.value = false },
            title = { Text("시간대 추가", fontSize = 18.sp) },
            text = {
                Column {
                    OutlinedTextField(value = label.value, onValueChange = { label.value = it }, label = { Text("이름") }, singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = startH.value, onValueChange = { startH.value = it }, label = { Text("시작 (HH:mm)") }, singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = endH.value, onValueChange = { endH.value = it }, label = { Text("종료 (HH:mm)") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = { scope.launch(Dispatchers.IO) { addTimeSlot(db, label, startH, endH, showAddSlotDialog) } }) { Text("추가") }
            },
            dismissButton = { TextButton(onClick = { showAddSlotDialog.value = false }) { Text("취소") } }
        )
    }
}

@Composable
private fun MinutesField(minutes: MutableIntState, label: String) {
    OutlinedTextField(
        value = minutes.intValue.toString(),
        onValueChange = { minutes.intValue = it.filter { c -> c.isDigit() }.take(4).toIntOrNull() ?: 0 },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true
    )
}

@Composable
private fun WhitelistTab(db: AppDatabase, scope: CoroutineScope, context: Context) {
    val installedApps = remember { mutableStateOf(emptyList<InstalledAppItem>()) }
    val isLoading = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            val stored = db.whitelistAppDao().getAllWhitelistApps().map { it.packageName }.toSet()
            loadWhitelistApps(context, stored, installedApps, isLoading)
        }
    }
    if (isLoading.value) {
        Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            CircularProgressIndicator()
            Spacer(Modifier.height(12.dp))
            Text("설치된 앱을 불러오는 중...", color = Color.Gray, fontSize = 13.sp)
        }
        return
    }
    val apps = installedApps.value
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(apps.size, key = { apps[it].packageName }) { index ->
            val app = apps[index]
            var checked by remember { mutableStateOf(app.isWhitelisted) }
            val onToggle = remember { WhitelistToggleListener(scope, db, app) }
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
            ) {
                Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    app.iconBitmap?.let { Image(bitmap = it, contentDescription = null, modifier = Modifier.size(40.dp)) }
                    Spacer(Modifier.width(12.dp))
                    Text(app.appName, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    Switch(checked = checked, onCheckedChange = { checked = it; onToggle(it) })
                }
            }
        }
    }
}

@Composable
private fun UsageReportTab(context: Context) {
    val appUsageList = remember { mutableStateOf(emptyList<AppUsageStatItem>()) }
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadUsageReport(context, appUsageList) } }
    val usage = appUsageList.value
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("오늘의 앱 사용 시간", fontWeight = FontWeight.Bold, fontSize = 16.sp) }
        if (usage.isEmpty()) item { Text("오늘 사용 기록이 없습니다.", color = Color.Gray, fontSize = 13.sp) }
        items(usage.size) { index -> UsageReportItemContent(usage)(this, index) }
    }
}

@Composable
private fun ServerAndSecurityTab(policy: AppPolicyEntity, db: AppDatabase, scope: CoroutineScope, context: Context) {
    val parentPhones = remember { policy.getParentPhoneList().ifEmpty { listOf("") }.toMutableStateList() }
    val childPhone = remember { mutableStateOf(policy.childPhoneNumber) }
    val isSyncing = remember { mutableStateOf(false) }
    val oldPin = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val newPinConfirm = remember { mutableStateOf("") }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { ServerAndSecurityCardItem(parentPhones, scope, policy, db, context, childPhone) }
        item { ServerAndSecurityCardItem(context, scope, policy, db, childPhone, isSyncing) }
        item { ServerAndSecurityTabPolicyItem(policy, context, scope, db, oldPin, newPin, newPinConfirm)(this) }
    }
}
