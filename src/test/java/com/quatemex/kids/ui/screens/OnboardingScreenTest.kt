package com.quatemex.kids.ui.screens

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class OnboardingScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        resetAppState()
        db = seededDatabase(context)
        ActivityScenario.launch(MainActivity::class.java)
    }

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun completed() = context.getSharedPreferences("quatemex_prefs", 0).getBoolean("onboarding_completed", false)

    private fun fill(confirm: String, parent: String) {
        type("부모 비밀번호 (PIN, 숫자 최대 6자리)", "1234")
        type("비밀번호 확인", confirm)
        type("아이 휴대폰 번호", "010-1111-2222")
        type("부모 번호 1", parent)
    }

    @Test
    fun goodInputStoresHashedPinAndNumbersThenShowsChildHome() {
        fill("1234", "010 3333 4444")
        click("+ 번호 추가")
        type("부모 번호 2", "01033334444")
        click("설정 완료")
        rule.waitUntil(5000) { rule.onAllNodesWithText("사용 가능한 앱").fetchSemanticsNodes().isNotEmpty() }
        val policy = runBlocking { db.appPolicyDao().getPolicy()!! }
        assertEquals(SecurityUtils.hashPin("1234"), policy.parentPinHash)
        assertEquals("01011112222", policy.childPhoneNumber)
        assertEquals("01033334444", policy.parentPhoneNumber)
        assertTrue(completed())
    }

    @Test
    fun mismatchedPinOrNoParentNumberIsRefusedAndNothingStored() {
        fill("4321", "")
        click("설정 완료")
        rule.onNodeWithText("비밀번호가 일치하지 않습니다.").assertExists()
        rule.onNodeWithText("비밀번호 확인").performTextReplacement("1234")
        click("설정 완료")
        rule.onNodeWithText("부모 휴대폰 번호를 하나 이상 입력해 주세요.").assertExists()
        assertEquals("", runBlocking { db.appPolicyDao().getPolicy()!!.parentPinHash })
        assertFalse(completed())
        rule.onNodeWithText("QuateMex Kids 초기 설정").assertExists()
    }

    @Test
    fun parentRowsCanBeAddedAndRemoved() {
        rule.onNodeWithContentDescription("삭제").assertDoesNotExist()
        type("부모 번호 1", "111")
        click("+ 번호 추가")
        type("부모 번호 2", "222")
        rule.onAllNodesWithContentDescription("삭제")[0].performClick()
        rule.onNodeWithText("부모 번호 2").assertDoesNotExist()
        rule.onNodeWithText("222").assertExists()
        rule.onNodeWithContentDescription("삭제").assertDoesNotExist()
    }
}
