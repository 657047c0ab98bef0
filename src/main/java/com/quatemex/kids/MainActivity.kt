/*
 * Hosts the app's only shown activity. It starts the monitoring foreground service, reports its
 * visibility to QuateMexApp and TimeLimitManager from the lifecycle callbacks, and renders a
 * Compose screen switcher. MainAppNavHost begins at LOADING, then reads an onboarding flag and the
 * stored policy's PIN hash off the main thread to pick the first real screen. Callbacks handed to
 * each screen move the remembered ScreenState. A volatile companion flag lets other code ask
 * whether the activity is visible.
 */
package com.quatemex.kids

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.service.MonitoringForegroundService
import com.quatemex.kids.service.TimeLimitManager
import com.quatemex.kids.ui.screens.ChildHomeScreen
import com.quatemex.kids.ui.screens.OnboardingScreen
import com.quatemex.kids.ui.screens.ParentSettingsScreen
import com.quatemex.kids.ui.theme.QuateMexTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Called before setContent so the composed UI is laid out edge to edge from the first
        // frame.
        enableEdgeToEdge()

        // Ensure monitoring service is started
        startMonitoringService()
        
        setContent {
            QuateMexTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    MainAppNavHost()
                }
            }
        }
    }
    
    override fun onStart() {
        super.onStart()
        // The flag is set here and in onResume and cleared in onPause and onStop. After a pause it
        // becomes true again as soon as onResume runs.
        isMainActivityResumed = true
        // Mark app as visible
        QuateMexApp.setAppInForeground(true)
        // Mark QuateMex as foreground for time limit engine
        TimeLimitManager.setQuateMexForeground(true)
    }
    
    /**
     * The service is requested on every resume, not only in onCreate, so it is asked to start
     * again whenever the activity returns.
     */
    override fun onResume() {
        super.onResume()
        isMainActivityResumed = true
        // Mark app as visible
        QuateMexApp.setAppInForeground(true)
        // Mark QuateMex as foreground for time limit engine
        TimeLimitManager.setQuateMexForeground(true)
        // Ensure service is running
        startMonitoringService()
    }
    
    override fun onPause() {
        super.onPause()
        isMainActivityResumed = false
        // Mark app as no longer visible
        QuateMexApp.setAppInForeground(false)
        // Mark QuateMex as not in foreground for time limit engine
        TimeLimitManager.setQuateMexForeground(false)
    }
    
    override fun onStop() {
        super.onStop()
        isMainActivityResumed = false
        // Mark app as no longer visible
        QuateMexApp.setAppInForeground(false)
        // Mark QuateMex as not in foreground for time limit engine
        TimeLimitManager.setQuateMexForeground(false)
    }
    
    private fun startMonitoringService() {
        // Any exception from starting the service is only printed, so a refused start never
        // crashes onCreate, onResume or the onboarding callback.
        try {
            val serviceIntent = Intent(this, MonitoringForegroundService::class.java)
            ContextCompat.startForegroundService(this, serviceIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Composable
    fun MainAppNavHost() {
        // remember keeps the screen across recompositions but not across activity recreation,
        // which goes back to LOADING and repeats the check below.
        var currentScreen by remember { mutableStateOf(ScreenState.LOADING) }
        val appDatabase = remember { AppDatabase.getInstance(this@MainActivity) }

        // The Unit key runs this lookup once each time MainAppNavHost enters composition.
        LaunchedEffect(Unit) {
            withContext(Dispatchers.IO) {
                val prefs = this@MainActivity.getSharedPreferences("quatemex_prefs", Context.MODE_PRIVATE)
                val onboardingComplete = prefs.getBoolean("onboarding_completed", false)
                
                // If onboarding isn't completed and no parent PIN is set, show onboarding
                val entity = appDatabase.appPolicyDao().getPolicy()
                // A missing policy row gives a null hash, and isNullOrBlank is true for it, so
                // hasPin is false.
                val hasPin = !entity?.parentPinHash.isNullOrBlank()
                
                // The screen state is written back on the main thread.
                withContext(Dispatchers.Main) {
                    // Onboarding appears only when both checks fail. For example, flag false with
                    // a PIN already set leads to CHILD_HOME.
                    if (!onboardingComplete && !hasPin) {
                        currentScreen = ScreenState.ONBOARDING
                    } else {
                        currentScreen = ScreenState.CHILD_HOME
                    }
                }
            }
        }

        when (currentScreen) {
            // Only the empty Surface is visible while the lookup runs.
            ScreenState.LOADING -> {
                // Nothing is shown until the start screen is decided
            }
            ScreenState.ONBOARDING -> {
                OnboardingScreen(
                    onOnboardingComplete = {
                        startMonitoringService()
                        currentScreen = ScreenState.CHILD_HOME
                    }
                )
            }
            ScreenState.CHILD_HOME -> {
                ChildHomeScreen(
                    onOpenParentSettings = {
                        currentScreen = ScreenState.PARENT_SETTINGS
                    }
                )
            }
            ScreenState.PARENT_SETTINGS -> {
                // BackHandler is composed only in this branch, so back is caught only on the
                // parent settings screen and leads to child home.
                BackHandler {
                    currentScreen = ScreenState.CHILD_HOME
                }
                
                ParentSettingsScreen(
                    onLogout = {
                        // Return to the child home screen
                        currentScreen = ScreenState.CHILD_HOME
                    }
                )
            }
        }
    }
    
    companion object {
        @Volatile
        private var isMainActivityResumed = false
        
        /**
         * Returns true if MainActivity is currently in the resumed state.
         */
        fun isMainActivityResumed(): Boolean = isMainActivityResumed
    }
}
