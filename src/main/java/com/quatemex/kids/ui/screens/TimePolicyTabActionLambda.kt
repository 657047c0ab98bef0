/*
 * Wraps a savePolicy call in a no-argument function object. It captures the scope, policy,
 * database, context and the restriction and minute state holders.
 */
package com.quatemex.kids.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import kotlinx.coroutines.CoroutineScope

/**
 * 시간 제한 정책을 저장하는 함수 객체입니다.
 */
class TimePolicyTabActionLambda(val scope: CoroutineScope,val policy: AppPolicyEntity,val database: AppDatabase,val isRestrictionEnabled: MutableState<Boolean>,val weekdayMinutes: MutableIntState,val weekendMinutes: MutableIntState,val context: Context) : () -> Any? {
    /**
     * Holders are captured rather than values, so each call saves whatever the flag and minute
     * counts hold at that moment; savePolicy's result is returned unchanged.
     */
    override fun invoke(): Any? { return savePolicy(scope,policy,database,isRestrictionEnabled,weekdayMinutes,weekendMinutes,context) }
}
