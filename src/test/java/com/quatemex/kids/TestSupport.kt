package com.quatemex.kids

import android.content.Context
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.remote.QuateMexApiClient
import com.quatemex.kids.overlay.OverlayLocker
import com.quatemex.kids.service.AppAccessibilityService
import com.quatemex.kids.service.TimeLimitManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.HomeServer

// Shared set-up of the Robolectric tests: fresh app state, the seeded database and the home-server
// stand-in, to which every request of a test goes (the JVM proxy points there too).

private val homeServer by lazy {
    HomeServer(0).start().also { server ->
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", server.port.toString())
        }
    }
}

private fun setStatic(owner: Class<*>, name: String, value: Any?) =
    owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

fun resetAppState() {
    homeServer
    val instance = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (instance.get(null) as AppDatabase?)?.close()
    instance.set(null, null)
    setStatic(TimeLimitManager::class.java, "cachedUsedSeconds", 0L)
    setStatic(TimeLimitManager::class.java, "pendingUsageSeconds", 0L)
    setStatic(TimeLimitManager::class.java, "lastRecordedDate", "")
    setStatic(MainActivity::class.java, "isMainActivityResumed", false)
    TimeLimitManager.resetDailyAlarms()
    TimeLimitManager.setIsLocked(false)
    TimeLimitManager.temporarilyAllowedUntilMs = 0L
    TimeLimitManager.isQuateMexForeground = false
    QuateMexApp.isAppInForeground = false
    AppAccessibilityService.currentForegroundPackage = null
    OverlayLocker.remotePollJob?.cancel()
    OverlayLocker.hideOverlay()
}

/** Opens the database and waits for the first-open seed, whose last row is the default slot. */
fun seededDatabase(context: Context): AppDatabase = AppDatabase.getInstance(context).also { db ->
    runBlocking { withTimeout(10_000) { while (db.timeSlotDao().getAllActiveSlots().isEmpty()) delay(20) } }
}

fun useHomeServer(context: Context): String =
    "http://127.0.0.1:${homeServer.port}".also { QuateMexApiClient.setCustomBaseUrl(context, it) }
