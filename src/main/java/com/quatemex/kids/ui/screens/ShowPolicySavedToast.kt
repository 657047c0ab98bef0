/*
 * Shows a fixed short-length toast message on the given context.
 */
package com.quatemex.kids.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showPolicySavedToast(context: Context) {
    Toast.makeText(
        context,
        "시간 정책이 저장되었습니다.",
        Toast.LENGTH_SHORT
    ).show()
}
