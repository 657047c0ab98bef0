package com.quatemex.kids.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * [Allowed Time Slots] Các khung giờ cố định mà trẻ có quyền sử dụng điện thoại.
 */
@Entity(tableName = "allowed_time_slots")
data class AllowedTimeSlotEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val label: String,           // "Giờ học", "Ăn trưa", "Giờ ngủ trưa", ...
    val startTime: String,       // "08:00", "12:00"
    val endTime: String,         // "11:00", "13:30"
    val daysOfWeek: String,      // "1,2,3,4,5", "6,7"
    val isActive: Boolean = true,
    // Start time in seconds of the day ("08:30" gives 30600), for sorting
    val startTimeSeconds: Int = startTime.split(":").let {
        (it[0].trim().toIntOrNull() ?: 0) * 3600 + (it.getOrNull(1)?.trim()?.toIntOrNull() ?: 0) * 60
    }
)
