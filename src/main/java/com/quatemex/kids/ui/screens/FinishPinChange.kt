package com.quatemex.kids.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * Clears the PIN input fields and tells the user the PIN was changed.
 */
suspend fun finishPinChange(
        context: Context,
        oldPin: MutableState<String>,
        newPin: MutableState<String>,
        newPinConfirm: MutableState<String>
) {
    // The fields are cleared before the toast shows. Toast needs a Looper thread, so call this
    // from the main thread.
    oldPin.value = ""
    newPin.value = ""
    newPinConfirm.value = ""
    Toast.makeText(context, "비밀번호가 성공적으로 변경되었습니다.", Toast.LENGTH_SHORT).show()
}
