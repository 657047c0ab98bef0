/*
 * Checks an entered parent PIN against the hash in the stored policy, then on the main thread
 * either shows an error and clears the input, or hides the keyboard, adds 30 bonus minutes,
 * removes the lock overlay and refreshes the remaining time in the background.
 */
package com.quatemex.kids.overlay

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.service.TimeLimitManager
import com.quatemex.kids.util.SecurityUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun verifyParentPin(
    context: Context,
    entered: String,
    errorText: TextView,
    pinInput: EditText
) {
    val db = AppDatabase.getInstance(context)
    val policy = db.appPolicyDao().getPolicy()
    // A missing policy yields an empty hash, which the branch below treats as no stored PIN.
    val storedHash = policy?.parentPinHash ?: ""

    val isValid = if (storedHash.isNotBlank()) {
        SecurityUtils.verifyPin(entered, storedHash)
    } else {
        // With no PIN stored, no input unlocks.
        false
    }

    withContext(Dispatchers.Main) {
        if (!isValid) {
            errorText.text = "비밀번호가 일치하지 않습니다."
            errorText.visibility = View.VISIBLE
            // Clearing the field makes the parent retype the whole PIN.
            pinInput.setText("")
            Toast.makeText(context, "비밀번호가 일치하지 않습니다.", Toast.LENGTH_SHORT).show()
            return@withContext
        }

        errorText.visibility = View.GONE
        ((context.getSystemService(Context.INPUT_METHOD_SERVICE)) as? InputMethodManager)
            ?.hideSoftInputFromWindow(pinInput.windowToken, 0)

        TimeLimitManager.addBonusMinutesSync(context, 30)
        OverlayLocker.hideOverlay()
        Toast.makeText(context, "부모 인증 성공! 30분이 연장되었습니다.", Toast.LENGTH_SHORT).show()
        // This is launched only after the bonus was added, and it runs in a new IO scope so it
        // does not block the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            TimeLimitManager.refreshRemainingSeconds(context)
        }
    }
}
