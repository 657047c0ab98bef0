/*
 * Holds the phone restriction policy as one Room row in app_policy, with weekday and weekend
 * limits in minutes, contact numbers, a PIN hash and feature switches.
 */
package com.quatemex.kids.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_policy")
data class AppPolicyEntity(
    @PrimaryKey val id: Int = 1,
    val dailyLimitWeekdayMinutes: Int = 120,
    val dailyLimitWeekendMinutes: Int = 240,
    val parentPinHash: String = "",
    val parentPhoneNumber: String = "",
    val childPhoneNumber: String = "",
    val familyId: String = "",
    val isRestrictionEnabled: Boolean = true,
    val allowEmergencyCall: Boolean = true
) {
    // Comma-separated numbers, reduced to their digits; blank entries are dropped
    fun getParentPhoneList(): List<String> {
        // For example, "090-1, ,77" splits into "090-1", " " and "77", becomes "0901", "" and
        // "77", and returns ["0901", "77"].
        return parentPhoneNumber
            .split(",")
            .map { it.trim().filter { c -> c.isDigit() } }
            .filter { it.isNotBlank() }
    }
}
