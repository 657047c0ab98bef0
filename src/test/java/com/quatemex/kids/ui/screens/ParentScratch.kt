package com.quatemex.kids.ui.screens

import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.quatemex.kids.MainActivity
import com.quatemex.kids.resetAppState
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentScratch {
    @get:Rule val rule = createEmptyComposeRule()

    private fun show(withField: Boolean) {
        resetAppState()
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            it.setContent {
                val t = remember { mutableStateOf("") }
                val shown = remember { mutableStateOf(false) }
                TextButton(onClick = { shown.value = true }) { Text("open") }
                if (shown.value) AlertDialog(onDismissRequest = {}, confirmButton = { TextButton(onClick = {}) { Text("ok") } },
                    text = { if (withField) OutlinedTextField(t.value, { t.value = it }, label = { Text("fld") }) else Text("plain") })
            }
        }
        rule.onNodeWithText("open").performClick()
        println("SCRATCH opened")
        rule.onNodeWithText("ok").performClick()
        println("SCRATCH clicked ok")
        if (withField) { rule.onNodeWithText("fld").performTextInput("12"); println("SCRATCH typed") }
    }

    @Test fun plain() = show(false)
    @Test fun field() = show(true)
}
