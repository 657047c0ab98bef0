/*
 * Keeps a per-day screen-time budget for whatever app is in front and decides whether the device
 * should be locked, publishing the remaining seconds, a lock flag and a lock reason through
 * StateFlows for the UI. A caller drives tickSecond once a second: it resolves the foreground
 * package, skips excluded packages, adds one second to an in-memory buffer guarded by bufferMutex,
 * writes that buffer to the daily usage table every 15 seconds, and compares stored plus buffered
 * seconds with the weekday or weekend limit plus today's bonus minutes. Bonus minutes are kept in
 * SharedPreferences keyed by date and mirrored in two volatile fields; parent-approved remote
 * extensions and local grants both pass through addBonusMinutesSync. evaluateLockState and
 * refreshRemainingSeconds recompute the same budget outside the tick, and checkDateChangeAndReset
 * writes buffered seconds to the old date and clears the bonus when the local date changes.
 */
package com.quatemex.kids.service

import android.app.ActivityManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import com.quatemex.kids.MainActivity
import com.quatemex.kids.QuateMexApp
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import com.quatemex.kids.data.local.entity.DailyUsageEntity
import com.quatemex.kids.data.remote.QuateMexApiClient
import com.quatemex.kids.overlay.OverlayLocker
import com.quatemex.kids.util.PermissionHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object TimeLimitManager {

    private const val TAG = "TimeLimitManager"

    // ─── StateFlows for UI ───────────────────────────────────────────────────
    private val _remainingSecondsFlow = MutableStateFlow(0L)
    /**
     * Written by refreshRemainingSeconds, evaluateLockState and tickSecond, each of which clamps
     * it at zero; it starts at 0, so isBonusActive reports false until one of them has run.
     */
    val remainingSecondsFlow: StateFlow<Long> = _remainingSecondsFlow

    private val _isLockedFlow = MutableStateFlow(false)
    /**
     * Only the lock flag: the overlay is shown elsewhere, though tickSecond and addBonusTime hide
     * it through OverlayLocker when a bonus clears the lock.
     */
    val isLockedFlow: StateFlow<Boolean> = _isLockedFlow

    private val _lockReasonFlow = MutableStateFlow("")
    /**
     * Empty while unlocked; when locked it holds one of two user-facing messages, one for the
     * daily time being used up and one for being outside an allowed time slot.
     */
    val lockReasonFlow: StateFlow<String> = _lockReasonFlow

    // ─── Daily Bonus Time ────────────────────────────────────────────────────
    @Volatile var todayBonusMinutes: Int = 0
    /**
     * The yyyy-MM-dd date for which todayBonusMinutes is valid; resetDailyAlarms empties it, which
     * makes the next getTodayBonusMinutes read the preferences again.
     */
    @Volatile var lastBonusDate: String = ""

    // ─── Cached usage values (Thread-Safe Mutex Protected) ───────────────────
    private var cachedUsedSeconds = 0L
    /**
     * Seconds counted but not yet written; the day's used time is always taken as
     * cachedUsedSeconds plus this value.
     */
    private var pendingUsageSeconds = 0L
    /**
     * Date that the two counters belong to; blank until the first refresh, evaluation or tick sets
     * it, and checkDateChangeAndReset only acts once it is non-blank.
     */
    private var lastRecordedDate = ""

    // Automatically load bonus time on first use or on date change
    fun getTodayBonusMinutes(context: Context): Int {
        // Reloads only when the cached date is not today or the value is negative. Example:
        // preferences hold yesterday's bonus_date, so the value becomes 0 and lastBonusDate
        // becomes today, and later calls return 0 without reading preferences until
        // addBonusMinutesSync stores a new bonus. The stale preference entry itself is left in
        // place.
        val todayDate = getTodayDateString()
        if (lastBonusDate != todayDate || todayBonusMinutes < 0) {
            val prefs = context.getSharedPreferences("quatemex_prefs", Context.MODE_PRIVATE)
            val savedDate = prefs.getString("bonus_date", "") ?: ""
            if (savedDate == todayDate) {
                todayBonusMinutes = prefs.getInt("bonus_granted_minutes", 0)
                lastBonusDate = todayDate
            } else {
                todayBonusMinutes = 0
                lastBonusDate = todayDate
            }
        }
        return todayBonusMinutes
    }

    /**
     * Discards the result; tick, evaluation and refresh call it first so the volatile fields
     * describe today before isBonusActive may read them without a context.
     */
    fun ensureBonusLoaded(context: Context) { getTodayBonusMinutes(context) }

    /**
     * A bonus counts only while both bonus minutes and remaining seconds are positive, so a bonus
     * whose extra time is used up is no longer active. Without a context the cached field is used
     * as it stands, even if it belongs to an earlier date.
     */
    fun isBonusActive(context: Context? = null): Boolean {
        val cur = if (context != null) getTodayBonusMinutes(context) else todayBonusMinutes
        return cur > 0 && _remainingSecondsFlow.value > 0
    }

    // QuateMex 화면이 앞에 있음을 즉시 표시하는 플래그
    @Volatile @JvmField var isQuateMexForeground = false

    /**
     * getForegroundPackage also sets the flag to true when usage events show this app resumed; in
     * this object only this setter clears it.
     */
    fun setQuateMexForeground(foreground: Boolean) {
        isQuateMexForeground = foreground
    }

    /**
     * Tries the cheapest signals first and returns true as soon as any says this app's own UI is
     * in front; tickSecond, shouldExcludeFromUsageTime and getForegroundPackage rely on it so time
     * is not counted while the app's own screens are showing.
     */
    fun isQuateMexActive(context: Context): Boolean {
        // 1. Quick property check
        if (isQuateMexForeground) return true

        // 2. Lifecycle & activity state inspections
        if (QuateMexApp.isAppInForeground()) return true
        if (MainActivity.isMainActivityResumed()) return true

        // 3. Active Foreground detected by accessibility service
        val activePkg = AppAccessibilityService.currentForegroundPackage
        // Last package reported by the accessibility service, which getForegroundPackage also
        // overwrites.
        if (activePkg == context.packageName) return true

        // 4. final fallback process importance query
        return try {
            // A missing ActivityManager, a null process list or any exception gives false rather
            // than failing the caller.
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
            val procs = am.runningAppProcesses ?: return false
            // Looks for this process by pid and treats only IMPORTANCE_FOREGROUND as active.
            procs.find { it.pid == android.os.Process.myPid() }
                ?.let { it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
                ?: false
        } catch (_: Exception) { false }
    }
    
    // ─── 앱 실행 등 Grace Period 지원 ───────────────────────────────────────────
    @Volatile var temporarilyAllowedPackage: String? = null
    /**
     * Wall-clock epoch milliseconds; the grace period ends once System.currentTimeMillis passes
     * it.
     */
    @Volatile var temporarilyAllowedUntilMs: Long = 0L

    /**
     * Holds a single package at a time, so a new call replaces the previous package and deadline.
     * Example: called at time 1000 with the default duration, the package is exempt while the
     * clock reads below 6000.
     */
    fun notifyWhitelistedAppLaunched(packageName: String, durationMs: Long = 5000L) {
        temporarilyAllowedPackage = packageName
        temporarilyAllowedUntilMs = System.currentTimeMillis() + durationMs
        Log.i(TAG, "Whitelisted app launched with grace period: $packageName for ${durationMs}ms")
    }

    fun isGracePeriodActive(packageName: String? = null): Boolean {
        val now = System.currentTimeMillis()
        // Needs both an unexpired deadline and an exact package match, so a null package is never
        // in a grace period.
        return now < temporarilyAllowedUntilMs && packageName != null && packageName == temporarilyAllowedPackage
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Centralized helper functions for package filtering / consistency
    // ─────────────────────────────────────────────────────────────────────────

    fun isSystemInfrastructurePackage(packageName: String?): Boolean {
        // A blank or null name is not treated as infrastructure here, though
        // shouldExcludeFromUsageTime still excludes it.
        if (packageName.isNullOrBlank()) return false
        val prefixes = listOf(
            "com.android.systemui",
            "android",
            "com.samsung.android.honeyboard",
            "com.google.android.inputmethod",
            "com.sec.android.inputmethod"
        )
        // Plain prefix match, so any package whose name begins with one of these strings counts,
        // not only the exact names.
        return prefixes.any { packageName.startsWith(it) }
    }

    /**
     * Exposes the fixed set declared further down; it is matched exactly, unlike the prefix lists.
     */
    fun getSystemTelephonyPackages(): Set<String> = systemTelephonyPackages

    suspend fun isPackageWhitelisted(context: Context, packageName: String?): Boolean {
        // Checks run cheapest first: own package, grace period and the fixed telephony set, and
        // only then the database.
        if (packageName.isNullOrBlank()) return false
        // 1. QuateMex 자신이거나 Grace Period 중이거나 시스템 전화 관련 앱은 무조건 통과
        if (packageName == context.packageName) return true
        if (isGracePeriodActive(packageName)) return true
        if (systemTelephonyPackages.contains(packageName)) return true

        // 2. DB 조회
        return try {
            val db = AppDatabase.getInstance(context)
            db.whitelistAppDao().isWhitelisted(packageName)
        } catch (e: Exception) {
            // A database error reports the package as not allowed, so it may be counted and
            // locked.
            false
        }
    }

    /**
     * Returns the package of the activity the system resolves for the HOME intent; null on any
     * exception, and its callers then fall back to a fixed launcher package name.
     */
    fun getPrimaryLauncherPackage(context: Context): String? {
        return try {
            val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val resolveInfo = context.packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
            resolveInfo?.activityInfo?.packageName
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Three stages: a case-insensitive prefix list, then the system's resolved home activity, then
     * every activity that answers HOME. Any exception during the system lookups gives false.
     */
    fun isLauncherPackage(context: Context, packageName: String?): Boolean {
        if (packageName.isNullOrBlank()) return false
        
        // 1. 주요 런처 패키지 접두사 기반 기본 판별 (명시적 패턴)
        val knownLauncherPrefixes = listOf(
            "com.sec.android.app.launcher",
            "com.samsung.android.app.launcher",
            "com.sec.android.app.quicktool",
            "com.google.android.apps.nexuslauncher",
            "com.google.android.launcher",
            "com.android.launcher",
            "com.android.launcher2",
            "com.android.launcher3",
            "com.miui.home",
            "com.mi.android.globallauncher",
            "com.huawei.android.launcher",
            "com.oppo.launcher",
            "com.coloros.launcher",
            "com.vivo.launcher",
            "com.bbk.launcher2",
            "com.lge.launcher2",
            "com.lge.launcher3",
            "com.oneplus.launcher",
            "com.teslacoilsw.launcher",
            "com.microsoft.launcher"
        )
        if (knownLauncherPrefixes.any { packageName.startsWith(it, ignoreCase = true) }) {
            return true
        }

        // 2. 시스템에 등록된 기본 홈 런처 매칭
        return try {
            val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val resolveInfo = homeIntent.resolveActivity(context.packageManager)
            // Intent.resolveActivity returns a ComponentName, whose package is compared.
            if (resolveInfo?.packageName == packageName) return true

            // 3. HOME 카테고리가 있는 모든 액티비티 매칭 기반으로 보완
            val launchers = context.packageManager.queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
            // queryIntentActivities lists every installed home-capable activity, so a launcher
            // that is not the default still counts.
            if (launchers.any { it.activityInfo?.packageName == packageName }) return true

            false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * QuateMex activity and the overlay are checked before the package. A null or blank package
     * is also excluded from counting.
     */
    suspend fun shouldExcludeFromUsageTime(context: Context, packageName: String?): Boolean {
        // 1. QuateMex 앱이 활성화 상태인 경우
        if (isQuateMexActive(context)) return true

        // 1-1. 자녀에게 차단 화면(오버레이)이 떠 있는 경우 시간 카운팅 완전 일시 정지
        if (OverlayLocker.isShowing()) return true

        // Checked after the app and overlay checks but before the launcher and database lookups,
        // so those lookups only ever see a real package name.
        if (packageName.isNullOrBlank()) return true

        // 2. QuateMex 자신의 패키지
        if (packageName == context.packageName) return true

        // 3. 시스템 인프라 패키지 (System UI, 시스템 키보드 등)
        if (isSystemInfrastructurePackage(packageName)) return true

        // 4. 런처 패키지
        if (isLauncherPackage(context, packageName)) return true

        // 5. Grace Period 중인 패키지 (앱 실행 직후 유예)
        if (isGracePeriodActive(packageName)) return true

        // 6. DB 허용 앱 목록에 등록된 패키지
        return isPackageWhitelisted(context, packageName)
    }

    // ─── Public API for external callers ────────────────────────────────────
    fun addBonusMinutesSync(context: Context, minutes: Int) {
        // Adds to today's stored bonus or, when the stored date is another day, starts from 0.
        // Example: 15 minutes already stored for today plus 10 gives 25. It does not recompute
        // remaining seconds; addBonusTime does that next.
        val todayDate = getTodayDateString()
        val prefs = context.getSharedPreferences("quatemex_prefs", Context.MODE_PRIVATE)
        val savedDate = prefs.getString("bonus_date", "") ?: ""
        val currentBonus = if (savedDate == todayDate) prefs.getInt("bonus_granted_minutes", 0) else 0
        val newBonus = currentBonus + minutes

        // Save today's accumulated bonus and clear any old expiry value
        prefs.edit()
            .putString("bonus_date", todayDate)
            .putInt("bonus_granted_minutes", newBonus)
            .remove("bonus_expires_at_ms")
            .apply()

        // Updates the in-memory copy so getTodayBonusMinutes returns the new total without reading
        // preferences again.
        todayBonusMinutes = newBonus
        lastBonusDate = todayDate
        _isLockedFlow.value = false
        _lockReasonFlow.value = ""
        // Clearing the announced thresholds lets the 10, 5 and 1 minute warnings fire again
        // against the larger budget.
        notifiedAlarms.clear()
        Log.i(TAG, "addBonusMinutesSync: +$minutes min applied! Total today bonus = ${newBonus} min.")
    }

    // ─── 보호자 승인 연장 허용 시간(즉시 잠금 해제 겸용) 부여 ───────────────
    suspend fun addBonusTime(context: Context, minutes: Int) {
        // Order matters: the bonus is stored first so refreshRemainingSeconds includes it, and
        // only then is the overlay hidden on the main thread, where UI work has to run.
        addBonusMinutesSync(context, minutes)
        refreshRemainingSeconds(context)

        // 오버레이 즉시 숨기기
        withContext(Dispatchers.Main) {
            OverlayLocker.hideOverlayAfterBonus()
        }
        Log.i(TAG, "addBonusTime: +$minutes min fully processed and overlay hidden.")
    }

    // ─── 수동 잠금 상태 설정 ─────────────────────────────────────────────────
    fun setIsLocked(locked: Boolean, reason: String = "") {
        // The reason is kept only when locking; unlocking always clears it.
        _isLockedFlow.value = locked
        _lockReasonFlow.value = if (locked) reason else ""
    }

    // ─── 원격 연장 요청 승인 결과 확인 및 반영 ──────────────────────────────
    suspend fun syncRemoteApproval(context: Context): Int? {
        // Returns the granted minutes, or null when there is no stored child number, no approval,
        // no request id, or any exception.
        return try {
            val db = AppDatabase.getInstance(context)
            val policy = db.appPolicyDao().getPolicy()
            // With no child number stored there is no approval of this device to look up.
            val child = policy?.childPhoneNumber?.takeIf { it.isNotBlank() } ?: return null

            val resp = QuateMexApiClient
                .checkLatestApprovedExtension(child, context = context)

            if (resp != null) {
                // Without a request id nothing is marked consumed and no bonus is added.
                val reqId = resp.get("request_id")?.asString ?: return null
                // Falls back to 15 minutes when requested_minutes is missing or cannot be read as
                // an integer.
                val reqMins = try {
                    resp.get("requested_minutes")?.asInt ?: 15
                } catch (e: Exception) {
                    15
                }
                Log.i(TAG, "Remote extension approved detected: reqId=$reqId, mins=+$reqMins")

                // The request is marked consumed before the bonus is added, and the result of that
                // call is not checked.
                QuateMexApiClient
                    .markExtensionConsumed(reqId, context = context)
                addBonusTime(context, reqMins)
                return reqMins
            }
            null
        } catch (e: Exception) {
            Log.w(TAG, "syncRemoteApproval error: ${e.message}")
            null
        }
    }

    /**
     * Minute thresholds already announced; Set.add returns false for a repeat, so each of 10, 5
     * and 1 fires once until addBonusMinutesSync or resetDailyAlarms clears the set.
     */
    private val notifiedAlarms = mutableSetOf<Int>()

    /**
     * Guards cachedUsedSeconds, pendingUsageSeconds and lastRecordedDate. A kotlinx Mutex is not
     * reentrant, so functions that lock it themselves, such as flushUsage and
     * refreshRemainingSeconds, are called only after the caller's own withLock block has ended.
     */
    private val bufferMutex = Mutex()


    private fun getTodayDateString(): String {
        // Uses the device's default time zone, so the day changes at local midnight; yyyy-MM-dd
        // strings sort in date order.
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

    /**
     * Weekend means Saturday or Sunday in the device calendar; this picks which daily limit
     * applies.
     */
    private fun isWeekend(): Boolean {
        val cal = Calendar.getInstance()
        val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
        return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY
    }

    private fun getCurrentTimeString(): String {
        // 24-hour, zero-padded HH:mm, so plain string comparison orders times correctly as long as
        // slot times use the same format.
        return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
    }

    private fun getCurrentDayOfWeekCode(): String {
        // These codes are matched against the upper-cased day tokens in isDayMatched.
        return when (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> "SUN"
            Calendar.MONDAY -> "MON"
            Calendar.TUESDAY -> "TUE"
            Calendar.WEDNESDAY -> "WED"
            Calendar.THURSDAY -> "THU"
            Calendar.FRIDAY -> "FRI"
            Calendar.SATURDAY -> "SAT"
            else -> ""
        }
    }

    /**
     * Both ends are inclusive. When start is after end the slot wraps past midnight. Example:
     * 22:00 to 06:00 accepts 23:30 (not before 22:00) and 05:59 (not after 06:00) but rejects
     * 12:00.
     */
    private fun isTimeWithinSlot(now: String, start: String, end: String): Boolean {
        return if (start <= end) {
            now >= start && now <= end
        } else {
            now >= start || now <= end
        }
    }

    /**
     * A null or blank day list matches every day. Example: "mon, wed" becomes MON and WED after
     * trimming and upper-casing.
     */
    private fun isDayMatched(daysOfWeekStr: String?, currentDay: String): Boolean {
        if (daysOfWeekStr.isNullOrBlank()) return true
        val targetDays = daysOfWeekStr.split(",").map { it.trim().uppercase() }
        if (targetDays.isEmpty()) return true
        return targetDays.contains(currentDay)
    }

    // ─── Date reset and usage flush ──────────────────────────────────────────
    suspend fun checkDateChangeAndReset(context: Context) {
        // Acts only when a date was already recorded and differs from today: buffered seconds go
        // to the old date, then today's bonus and alarms are cleared and the cache restarts at
        // zero for today.
        val today = getTodayDateString()
        bufferMutex.withLock {
            if (lastRecordedDate.isNotBlank() && lastRecordedDate != today) {
                // Date has changed! Flush any previous buffered usage first
                if (pendingUsageSeconds > 0) {
                    try {
                        AppDatabase.getInstance(context).dailyUsageDao()
                            .addUsageSeconds(lastRecordedDate, pendingUsageSeconds)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to flush previous day usage: ${e.message}")
                    }
                    pendingUsageSeconds = 0L
                }
                // Reset tracker state
                resetDailyAlarms(context)
                cachedUsedSeconds = 0L
                lastRecordedDate = today
            }
        }
        // Called after the lock is released because refreshRemainingSeconds takes bufferMutex
        // itself.
        refreshRemainingSeconds(context)
    }

    /**
     * Writes the buffer to lastRecordedDate, or to today when none is recorded, creating a zero
     * row first when that date has none, then moves the seconds from pending into cached. If any
     * step throws, pending keeps its value and is written by a later flush.
     */
    suspend fun flushUsage(context: Context) {
        bufferMutex.withLock {
            try {
                if (pendingUsageSeconds > 0) {
                    val dateStr = if (lastRecordedDate.isNotBlank()) lastRecordedDate else getTodayDateString()
                    val db = AppDatabase.getInstance(context)
                    val dao = db.dailyUsageDao()

                    // 1. 기존 데이터 없을 경우 초기 Row 생성
                    val existing = dao.getUsage(dateStr)
                    if (existing == null) {
                        dao.insertOrUpdate(DailyUsageEntity(date = dateStr, usedSeconds = 0L))
                    }

                    // 2. DB 수치 업데이트
                    dao.addUsageSeconds(dateStr, pendingUsageSeconds)

                    cachedUsedSeconds += pendingUsageSeconds
                    pendingUsageSeconds = 0L
                }
            } catch (e: Exception) {
                Log.e(TAG, "flushUsage error: ${e.message}")
            }
        }
    }

    suspend fun refreshRemainingSeconds(context: Context) {
        ensureBonusLoaded(context)
        val db = AppDatabase.getInstance(context)
        val policyDao = db.appPolicyDao()
        // A missing policy row is replaced by a default one that is also stored, so later reads
        // find it.
        val policy = policyDao.getPolicy() ?: AppPolicyEntity().also { policyDao.insertOrUpdate(it) }

        val today = getTodayDateString()
        // Unlike evaluateLockState, this always reloads the stored total, so cachedUsedSeconds
        // matches the table. On a date change pending seconds are set to zero here, not written.
        val usedSeconds = bufferMutex.withLock {
            if (lastRecordedDate != today) {
                lastRecordedDate = today
                pendingUsageSeconds = 0L
            }
            val usage = db.dailyUsageDao().getUsage(today) ?: DailyUsageEntity(date = today, usedSeconds = 0L)
            cachedUsedSeconds = usage.usedSeconds
            cachedUsedSeconds + pendingUsageSeconds
        }

        val limitMinutes = if (isWeekend()) policy.dailyLimitWeekendMinutes else policy.dailyLimitWeekdayMinutes
        val bonusMinutes = getTodayBonusMinutes(context)
        // Example: weekday limit 120 minutes plus 30 bonus gives 9000 seconds; with 8400 used, 600
        // remain.
        val effectiveLimitSeconds = (limitMinutes + bonusMinutes) * 60L

        val remaining = (effectiveLimitSeconds - usedSeconds).coerceAtLeast(0L)
        _remainingSecondsFlow.value = remaining

        // If time remains and a bonus is active or the current time is in an allowed slot, clear the lock.
        if (remaining > 0L) {
            // This unlock happens even when restrictions are off, and a bonus wins over the time
            // slots.
            if (bonusMinutes > 0 || isWithinCurrentTimeSlot(context)) {
                _isLockedFlow.value = false
                _lockReasonFlow.value = ""
                return
            }
        }

        // With restrictions off and the unlock branch not taken, the lock flag and reason keep
        // their previous values.
        if (policy.isRestrictionEnabled) {
            _isLockedFlow.value = true
            _lockReasonFlow.value = if (remaining <= 0L) {
                "오늘 허용된 스마트폰 사용 시간이 모두 소진되었습니다."
            } else {
                "현재는 스마트폰 사용 제한 시간대입니다."
            }
        }
    }

    /**
     * An active bonus, no active slots, or no slot for today all count as allowed; otherwise any
     * slot for today containing the current minute allows use. Example: one Mon to Fri slot 16:00
     * to 18:00 on a Saturday means no slot matches today, so the result is true.
     */
    private suspend fun isWithinCurrentTimeSlot(context: Context): Boolean {
        if (isBonusActive(context)) return true
        val slots = AppDatabase.getInstance(context).timeSlotDao().getAllActiveSlots()
        if (slots.isEmpty()) return true
        val currentTime = getCurrentTimeString()
        val currentDay = getCurrentDayOfWeekCode()
        val matchedSlots = slots.filter { isDayMatched(it.daysOfWeek, currentDay) }
        if (matchedSlots.isEmpty()) return true
        return matchedSlots.any { isTimeWithinSlot(currentTime, it.startTime, it.endTime) }
    }

    /**
     * Evaluates if the device should be locked based on daily limit, bonus time and time slots.
     * Returns true if locked.
     */
    suspend fun evaluateLockState(
        context: Context,
        foregroundPackage: String?
    ): Boolean {
        // Order: load the bonus, handle a date change (which also runs a refresh), then the
        // policy; disabled restrictions and an allowed foreground app both unlock at once. Unlike
        // tickSecond, this never counts time.
        ensureBonusLoaded(context)
        // This sets lastRecordedDate to today, so the branch below only runs if the date rolls
        // over between these calls.
        checkDateChangeAndReset(context)

        val db = AppDatabase.getInstance(context)
        val dao = db.appPolicyDao()
        val policy = dao.getPolicy() ?: AppPolicyEntity().also { dao.insertOrUpdate(it) }
        if (!policy.isRestrictionEnabled) {
            _isLockedFlow.value = false
            _lockReasonFlow.value = ""
            return false
        }

        // DB Whitelist check
        if (isPackageWhitelisted(context, foregroundPackage)) {
            // Only the flag is cleared here; any earlier reason text stays.
            _isLockedFlow.value = false
            return false
        }

        val today = getTodayDateString()
        val limitMinutes = if (isWeekend()) policy.dailyLimitWeekendMinutes else policy.dailyLimitWeekdayMinutes
        val bonusMinutes = getTodayBonusMinutes(context)
        val effectiveLimitSeconds = (limitMinutes + bonusMinutes) * 60L

        val remaining = bufferMutex.withLock {
            if (lastRecordedDate != today) {
                lastRecordedDate = today
                val usage = db.dailyUsageDao().getUsage(today) ?: DailyUsageEntity(date = today, usedSeconds = 0L)
                cachedUsedSeconds = usage.usedSeconds
                pendingUsageSeconds = 0L
            }
            (effectiveLimitSeconds - (cachedUsedSeconds + pendingUsageSeconds)).coerceAtLeast(0L)
        }
        _remainingSecondsFlow.value = remaining

        // An active bonus with time left unlocks before time slots are checked.
        if (bonusMinutes > 0 && remaining > 0L) {
            _isLockedFlow.value = false
            _lockReasonFlow.value = ""
            return false
        }

        // Check Time Slots
        val slots = db.timeSlotDao().getAllActiveSlots()
        val currentTime = getCurrentTimeString()
        val currentDay = getCurrentDayOfWeekCode()
        // Starts as allowed, so no slots, or no slot for today, leaves the device unlocked on this
        // check.
        var isInAllowedSlot = true
        if (slots.isNotEmpty()) {
            val matchedSlots = slots.filter { isDayMatched(it.daysOfWeek, currentDay) }
            if (matchedSlots.isNotEmpty()) {
                isInAllowedSlot = matchedSlots.any { isTimeWithinSlot(currentTime, it.startTime, it.endTime) }
            }
        }

        // Slots are checked before the budget, so when both apply the time-slot reason is the one
        // shown.
        if (!isInAllowedSlot) {
            _isLockedFlow.value = true
            _lockReasonFlow.value = "현재는 스마트폰 사용 제한 시간대입니다."
            return true
        }

        if (remaining <= 0L) {
            _isLockedFlow.value = true
            _lockReasonFlow.value = "오늘 허용된 스마트폰 사용 시간이 모두 소진되었습니다."
            return true
        }

        _isLockedFlow.value = false
        _lockReasonFlow.value = ""
        return false
    }

    /**
     * Matched exactly. These packages are allowed by isPackageWhitelisted before any database
     * lookup, so evaluateLockState returns false for them and shouldExcludeFromUsageTime excludes
     * them from counting.
     */
    private val systemTelephonyPackages = setOf(
        // 안드로이드 전화 및 통화 화면
        "com.android.phone",
        "com.android.server.telecom",
        "com.android.incallui",

        // 통화 화면, 다이얼러, 연락처, 계산기, 메시지
        "com.samsung.android.incallui",
        "com.google.android.dialer",
        "com.samsung.android.dialer",
        "com.samsung.android.contacts",
        "com.android.contacts",
        "com.sec.android.app.popupcalculator",
        "com.google.android.calculator",
        "com.samsung.android.messaging",
        "com.google.android.apps.messaging",
        "com.android.mms"
    )

    /**
     * Returns this app's package at once when the app's own UI is active, so everything below only
     * runs for other apps.
     */
    fun getForegroundPackage(context: Context): String? {
        // 1. SmartGuard가 활성화 상태라면 자신의 패키지를 바로 반환
        if (isQuateMexActive(context)) {
            return context.packageName
        }

        // Decision order: usage events of the last 8 seconds, then the accessibility value, then
        // fallbacks. Example: activity X/A resumed at 100 and paused at 105 with nothing newer
        // means X/A left and nothing replaced it, so the launcher is returned; if X/B resumed at
        // 106 the classes differ and X is not treated as gone.
        var lastForegroundPkg: String? = null
        var lastBackgroundPkg: String? = null
        var lastForegroundClass: String? = null
        var lastBackgroundClass: String? = null
        var lastForegroundTime = 0L
        var lastBackgroundTime = 0L

        // 2. 최근 8초간의 UsageEvents에서 가장 마지막(최신) Foreground/Background 이벤트를 조회
        try {
            val usageStatsManager =
                context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            if (usageStatsManager != null) {
                val now = System.currentTimeMillis()
                // An app that has stayed in front longer than 8 seconds has no events in this
                // window, leaving the locals empty so the accessibility value decides.
                val events = usageStatsManager.queryEvents(now - 8000L, now)
                // One Event object is reused; getNextEvent overwrites it, so the fields are copied
                // into locals before the next call.
                val event = UsageEvents.Event()

                while (events.hasNextEvent()) {
                    events.getNextEvent(event)
                    when (event.eventType) {
                        UsageEvents.Event.ACTIVITY_RESUMED -> {
                            // Using >= lets the later of two events with equal timestamps win.
                            if (event.timeStamp >= lastForegroundTime) {
                                lastForegroundTime = event.timeStamp
                                lastForegroundPkg = event.packageName
                                lastForegroundClass = event.className
                            }
                        }
                        UsageEvents.Event.ACTIVITY_PAUSED, UsageEvents.Event.ACTIVITY_STOPPED -> {
                            if (event.timeStamp >= lastBackgroundTime) {
                                lastBackgroundTime = event.timeStamp
                                lastBackgroundPkg = event.packageName
                                lastBackgroundClass = event.className
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // 조회 실패 시 그때까지 수집된 이벤트 값으로 진행
        }
        
        // 3. 가장 최근 포어그라운드 진입 앱이 SmartGuard라면 자신의 패키지를 반환
        if (lastForegroundPkg == context.packageName) {
            // Also sets the flag, so isQuateMexActive stays true until
            // setQuateMexForeground(false) is called.
            isQuateMexForeground = true
            return context.packageName
        }

        // 3-A. 가장 최근 포어그라운드 화면 자신의 백그라운드 전환이 최신 이벤트라면 홈 런처를 반환
        // (이전 앱의 STOPPED는 다음 앱의 RESUMED 뒤에 오므로 제외)
        if (lastBackgroundTime >= lastForegroundTime && lastBackgroundTime > 0L &&
            lastBackgroundPkg == lastForegroundPkg && lastBackgroundClass == lastForegroundClass
        ) {
            // 1) 접근성 서비스에 저장된 포어그라운드 패키지 초기화
            AppAccessibilityService.currentForegroundPackage = null
            // 2) 시스템 등록 홈 런처
            return getPrimaryLauncherPackage(context) ?: "com.sec.android.app.launcher"
        }

        // 3-B. 가장 최근 포어그라운드 앱이 런처라면 접근성 서비스 값도 런처로 맞추고 반환
        if (isLauncherPackage(context, lastForegroundPkg)) {
            // Keeps the accessibility cache in step with the events so later reads of it agree.
            AppAccessibilityService.currentForegroundPackage = lastForegroundPkg
            return lastForegroundPkg
        }
        
        // 4. 접근성 서비스가 감지한 포어그라운드 패키지 확인
        if (PermissionHelper.isAccessibilityServiceEnabled(context)) {
            // The accessibility value is used only when the service is enabled and has reported a
            // non-blank package.
            val pkg = AppAccessibilityService.currentForegroundPackage
            if (!pkg.isNullOrBlank()) {
                // If QuateMex itself is reported, or is active, the own package is returned.
                if (pkg != context.packageName && !isQuateMexActive(context)) {
                    // 런처 판별
                    if (isLauncherPackage(context, pkg)) {
                        return pkg
                    }
                    
                    // 시스템 인프라 패키지는 그대로 반환
                    if (isSystemInfrastructurePackage(pkg)) {
                        return pkg
                    }

                    // 이벤트상 이 앱의 백그라운드 이동이 최신이었다면 Launcher 반환
                    // (같은 앱의 다른 화면이 먼저 다시 열린 경우는 제외)
                    if (lastBackgroundPkg == pkg && lastBackgroundTime >= lastForegroundTime &&
                        (lastForegroundPkg != pkg || lastBackgroundClass == lastForegroundClass)
                    ) {
                        // Example: pkg X went to the background at 200 and Y resumed at 150, so X
                        // left and the launcher is returned; if X/A resumed at 150 and X/B paused
                        // at 200, the same package with a different class is not treated as gone,
                        // and X is returned.
                        AppAccessibilityService.currentForegroundPackage = null
                        return getPrimaryLauncherPackage(context) ?: "com.sec.android.app.launcher"
                    }
                    return pkg
                }
                // Reached when the reported package is this app or the app became active; both
                // return this app's package.
                return context.packageName
            }
        }

        // 5. Fallback: 이벤트 리스트가 잘 감지되었다면 이벤트 패키지를 리턴, 아니면 런처 반환
        if (!lastForegroundPkg.isNullOrBlank()) {
            // Without a usable accessibility value, the latest resumed package from the events is
            // used.
            return lastForegroundPkg
        }

        // With no information at all, the home launcher is returned, which
        // shouldExcludeFromUsageTime never counts.
        return getPrimaryLauncherPackage(context) ?: "com.sec.android.app.launcher"
    }

    /**
     * 1초마다 호출되어 포어그라운드 앱의 사용 시간을 집계하고 잠금 상태를 갱신합니다.
     */
    suspend fun tickSecond(context: Context, foregroundPackage: String?, onPreAlarm: (Int) -> Unit) {
        // 1. QuateMex 앱이 활성화 상태라면 카운팅하지 않음
        if (isQuateMexActive(context)) return

        // 2. 차단 오버레이가 떠 있는 동안에는 카운팅 일시 정지
        if (OverlayLocker.isShowing()) return

        // Past the early returns, a tick loads the bonus, resolves and filters the package, counts
        // one second, flushes every 15, recomputes remaining time, fires warnings and then sets
        // the lock state.
        ensureBonusLoaded(context)
        val db = AppDatabase.getInstance(context)

        // 2-1. 포어그라운드 패키지가 전달되지 않았다면 직접 조회
        val pkg = foregroundPackage ?: getForegroundPackage(context)

        // 3. 카운팅 제외 대상(런처, 시스템 UI, 허용 앱 등) 필터링
        if (shouldExcludeFromUsageTime(context, pkg)) {
            return
        }

        val today = getTodayDateString()
        // Handles a day boundary that passes while the device is in use, so the second below is
        // counted for the new date.
        if (lastRecordedDate != today) {
            // Date has transitioned mid-session
            checkDateChangeAndReset(context)
        }

        // Atomic calculation of used time in the mutex
        var shouldFlush = false
        val currentTotalUsedSeconds = bufferMutex.withLock {
            // The increment comes first, so pending reaching 1 with cached at 0 marks the first
            // tick since a reset; only then is the stored total read, or a zero row created when
            // none exists.
            pendingUsageSeconds++
            if (cachedUsedSeconds == 0L && pendingUsageSeconds == 1L) {
                // Very first tick of the session: fetch DB usage
                val usage = db.dailyUsageDao().getUsage(today)
                if (usage != null) {
                    cachedUsedSeconds = usage.usedSeconds
                } else {
                    db.dailyUsageDao().insertOrUpdate(DailyUsageEntity(date = today, usedSeconds = 0L))
                    cachedUsedSeconds = 0L
                }
            }
            // Flushing at 15 keeps at most 15 counted seconds only in memory.
            if (pendingUsageSeconds >= 15L) {
                shouldFlush = true
            }
            cachedUsedSeconds + pendingUsageSeconds
        }
        // Runs after the lock is released, because flushUsage takes the same non-reentrant Mutex.
        if (shouldFlush) {
            flushUsage(context)
        }

        val policyDao = db.appPolicyDao()
        val policy = policyDao.getPolicy() ?: AppPolicyEntity().also { policyDao.insertOrUpdate(it) }

        val limitMinutes = if (isWeekend()) policy.dailyLimitWeekendMinutes else policy.dailyLimitWeekdayMinutes
        val bonusMinutes = getTodayBonusMinutes(context)
        // Example: weekday limit 60 minutes and no bonus gives 3600 seconds; with 3000 used, 600
        // remain.
        val effectiveLimitSeconds = (limitMinutes + bonusMinutes) * 60L
        val remainingSeconds = (effectiveLimitSeconds - currentTotalUsedSeconds).coerceAtLeast(0L)
        _remainingSecondsFlow.value = remainingSeconds

        // Integer division rounds down: 659 to 600 seconds remaining read as 10, so the 10-minute
        // warning fires on the first tick in that range; 60 to 119 seconds read as 1.
        val remainingMinutes = (remainingSeconds / 60).toInt()
        val alarmThresholds = listOf(10, 5, 1)
        if (remainingMinutes in alarmThresholds) {
            if (notifiedAlarms.add(remainingMinutes)) {
                onPreAlarm(remainingMinutes)
            }
        }

        // While a bonus is active, limit and slots are skipped for this tick; the overlay is
        // hidden on the main thread only if the device was locked.
        val hasBonusActive = isBonusActive(context)
        if (hasBonusActive) {
            if (_isLockedFlow.value) {
                _isLockedFlow.value = false
                _lockReasonFlow.value = ""
                withContext(Dispatchers.Main) {
                    OverlayLocker.hideOverlayAfterUnlock()
                }
            }
            return
        }

        // With restriction on, running out locks and flushes the buffer at once so the stored total
        // matches what was counted. With it off, neither the limit nor the slots lock.
        if (remainingSeconds <= 0L && policy.isRestrictionEnabled) {
            _isLockedFlow.value = true
            _lockReasonFlow.value = "오늘 허용된 스마트폰 사용 시간이 모두 소진되었습니다."
            flushUsage(context)
            return
        }
        // The slot check runs only without bonus minutes; a bonus whose time is used up was
        // already handled above when restrictions are on.
        if (bonusMinutes <= 0 && policy.isRestrictionEnabled) {
            val isInAllowedSlot = isWithinCurrentTimeSlot(context)
            if (!isInAllowedSlot) {
                _isLockedFlow.value = true
                _lockReasonFlow.value = "현재는 스마트폰 사용 제한 시간대입니다."
                return
            }
        }

        // Clears a lock when none of the conditions above holds, for example after the limit was
        // raised.
        if (_isLockedFlow.value) {
            _isLockedFlow.value = false
            _lockReasonFlow.value = ""
        }
    }

    /**
     * Clears the announced warnings and today's bonus. Without a context only memory is cleared,
     * so a preference entry still dated today would be reloaded by the next getTodayBonusMinutes.
     */
    fun resetDailyAlarms(context: Context? = null) {
        notifiedAlarms.clear()
        todayBonusMinutes = 0
        lastBonusDate = ""
        if (context != null) {
            context.getSharedPreferences("quatemex_prefs", Context.MODE_PRIVATE).edit()
                .remove("bonus_date")
                .remove("bonus_granted_minutes")
                .remove("bonus_expires_at_ms")
                .apply()
        }
    }

    /**
     * Returns 0 for any argument; in this object bonus time only raises the daily limit and has no
     * separate countdown.
     */
    fun getRemainingBonusSeconds(context: Context? = null): Long = 0L
}
