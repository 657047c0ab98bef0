/*
 * Drives the first-run setup screen of MainActivity on a seeded database with no onboarding flag.
 * Helpers type into labelled fields, fill the two password fields in order (PIN, then
 * confirmation) and read the onboarding flag from preferences. Tests check what is stored in the
 * policy, which errors block saving, and how parent-number rows grow and shrink.
 */
package com.quatemex.kids.ui.screens

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatemex.kids.MainActivity
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.resetAppState
import com.quatemex.kids.seededDatabase
import com.quatemex.kids.util.SecurityUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        resetAppState()
        db = seededDatabase(context)
        ActivityScenario.launch(MainActivity::class.java)
        // The setup title shows because setUp never sets the onboarding flag.
        waitText("QuateMex Kids 초기 설정")
    }

    private fun waitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    /**
     * Scrolls first because the button can sit below the visible part of the form.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Password fields in screen order: 0 is the PIN, 1 its confirmation.
     */
    private fun pinField(i: Int) = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))[i]
    private fun completed() = context.getSharedPreferences("quatemex_prefs", 0).getBoolean("onboarding_completed", false)

    private fun fill(confirm: String, parent: String) {
        pinField(0).performTextInput("1234")
        pinField(1).performTextInput(confirm)
        type("아이 휴대폰 번호", "010-1111-2222")
        type("부모 번호 1", parent)
    }

    @Test
    fun goodInputStoresHashedPinAndNumbersThenShowsChildHome() {
        // Parent 1 with spaces and parent 2 as bare digits are the same number.
        fill("1234", "010 3333 4444")
        click("+ 번호 추가")
        type("부모 번호 2", "01033334444")
        click("설정 완료")
        waitText("사용 가능한 앱")
        val policy = runBlocking { db.appPolicyDao().getPolicy()!! }
        assertEquals(SecurityUtils.hashPin("1234"), policy.parentPinHash)
        // The child's dashes are stripped before storing.
        assertEquals("01011112222", policy.childPhoneNumber)
        // Both parent entries normalise to one number, which is stored once.
        assertEquals("01033334444", policy.parentPhoneNumber)
        assertTrue(completed())
    }

    @Test
    fun mismatchedPinOrNoParentNumberIsRefusedAndNothingStored() {
        // With a mismatched confirmation and no parent number, the PIN error shows first.
        fill("4321", "")
        click("설정 완료")
        rule.onNodeWithText("비밀번호가 일치하지 않습니다.").assertExists()
        // Fixing the PIN brings up the missing-parent error, so each check blocks saving on its
        // own.
        pinField(1).performTextReplacement("1234")
        click("설정 완료")
        rule.onNodeWithText("부모 휴대폰 번호를 하나 이상 입력해 주세요.").assertExists()
        // No PIN hash was written, the flag stays off, and the setup screen stays up.
        assertEquals("", runBlocking { db.appPolicyDao().getPolicy()!!.parentPinHash })
        assertFalse(completed())
        rule.onNodeWithText("QuateMex Kids 초기 설정").assertExists()
    }

    @Test
    fun parentRowsCanBeAddedAndRemoved() {
        // A single row has no delete button.
        rule.onNodeWithContentDescription("삭제").assertDoesNotExist()
        type("부모 번호 1", "111")
        click("+ 번호 추가")
        type("부모 번호 2", "222")
        // Deleting the first row leaves "222", now labelled as the first number.
        rule.onAllNodesWithContentDescription("삭제")[0].performScrollTo().performClick()
        rule.onNodeWithText("부모 번호 2").assertDoesNotExist()
        rule.onNodeWithText("222").assertExists()
        // With one row left, the delete button is gone again.
        rule.onNodeWithContentDescription("삭제").assertDoesNotExist()
    }
}
