/*
 * Robolectric tests of the remote client against the in-process home server set in setUp. They
 * cover device registration, policy backup and restore, parent approval of a time extension, and
 * the heartbeat. Suspend calls go through io, which runs them on the IO dispatcher while pumping
 * the paused main looper, so that code which hops to Main can finish.
 */
package com.quatemex.kids.data.remote

import android.content.Context
import android.os.Looper
import com.google.gson.Gson
import androidx.test.core.app.ApplicationProvider
import com.quatemex.kids.resetAppState
import com.quatemex.kids.seededDatabase
import com.quatemex.kids.service.TimeLimitManager
import com.quatemex.kids.useHomeServer
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuateMexApiClientTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var base: String
    private val api = QuateMexApiClient

    @Before
    fun setUp() {
        resetAppState()
        base = useHomeServer(context)
    }

    // Runs off the main thread while the paused main looper is idled (addBonusTime hops to Main)
    private fun <T> io(block: suspend () -> T): T {
        // The block runs on IO while this thread idles the main looper every 5 ms; without that, a
        // block that switches to Main would never complete. runBlocking then returns the block's
        // result or rethrows its exception.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return runBlocking { job.await() }
    }

    @Test
    fun registerGoesToCustomAddressFirst() {
        api.currentActiveBaseUrl = ""
        // Registration must land on the custom home-server address from setUp, which then becomes
        // the active base URL.
        val device = io { api.registerDevice("01020000001", "child", "Pixel", familyId = "fam1", context = context) }!!
        assertEquals("01020000001", device.get("phone_number").asString)
        assertEquals("fam1", device.get("family_id").asString)
        assertEquals(base, api.currentActiveBaseUrl)
    }

    @Test
    fun backupThenRestoreReturnsWhatWasBackedUp() {
        val policy = mapOf(
            "weekdayMinutes" to 90, "weekendMinutes" to 150,
            "slots" to listOf("기본:08:00-21:00"), "whitelist" to listOf("com.example.dict")
        )
        assertTrue(io { api.backupPolicy("01020000002", policy, context) })
        val restored = io { api.restorePolicy("01020000002", context) }!!
        assertEquals("01020000002", restored.get("phone_number").asString)
        // The restored policy must equal the map's JSON tree, and an unknown number must restore
        // nothing.
        assertEquals(Gson().toJsonTree(policy), restored.get("policy"))
        assertNull(io { api.restorePolicy("01020009999", context) })
    }

    @Test
    fun parentLinkApprovesRequestThenSyncGrantsAndConsumesIt() {
        val child = "01020000003"
        val db = seededDatabase(context)
        // With no child number stored, another device's approval is left alone
        val other = io { api.requestExtension("01012345678", 10, context = context) }!!.get("request_id").asString
        URL("$base/?req=$other").readText()
        assertNull(io { TimeLimitManager.syncRemoteApproval(context) })
        io { db.appPolicyDao().insertOrUpdate(db.appPolicyDao().getPolicy()!!.copy(childPhoneNumber = child)) }
        val id = io { api.requestExtension(child, 20, "숙제", context = context) }!!.get("request_id").asString
        // A request that exists but is not yet approved also syncs to null.
        assertNull(io { TimeLimitManager.syncRemoteApproval(context) })

        // The parent's SMS link (https://approve.example/?req=ID) on the home server
        assertTrue(URL("$base/?req=$id").readText().contains("승인"))
        // After approval, the sync returns the 20 requested minutes and adds them to today's
        // bonus. A second sync returns null, so one approval is granted only once.
        assertEquals(20, io { TimeLimitManager.syncRemoteApproval(context) })
        assertEquals(20, TimeLimitManager.getTodayBonusMinutes(context))
        assertNull(io { TimeLimitManager.syncRemoteApproval(context) })
        assertFalse(io { api.markExtensionConsumed("no-such-id", context) })
    }

    @Test
    fun heartbeatReturnsServerTime() {
        val before = System.currentTimeMillis()
        val ts = io { api.sendHeartbeat("01020000001", context) }!!
        // The server runs in this JVM and shares its clock, so its timestamp must fall between the
        // two local readings.
        assertTrue(ts in before..System.currentTimeMillis())
    }
}
