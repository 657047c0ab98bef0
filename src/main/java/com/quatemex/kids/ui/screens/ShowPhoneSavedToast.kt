/*
 * Shows a short toast with the count of comma-joined parent numbers.
 */
package com.quatemex.kids.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showPhoneSavedToast(joinedParents: String, context: Context) {
    // Blank input gives zero; splitting it would give one empty entry.
    val count = if (joinedParents.isBlank()) 0 else joinedParents.split(",").size
    Toast.makeText(
        context,
        "전화번호가 저장되었습니다. (부모 ${count}명 등록됨)",
        Toast.LENGTH_SHORT,
    ).show()
}
