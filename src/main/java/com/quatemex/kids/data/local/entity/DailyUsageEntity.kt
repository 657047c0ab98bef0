/*
 * Records the seconds of use for each date as a Room row keyed by the date string.
 */
package com.quatemex.kids.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "daily_usage")
data class DailyUsageEntity(
    @PrimaryKey val date: String,
    val usedSeconds: Long = 0L,
    val lastUpdatedMillis: Long = System.currentTimeMillis()
)
