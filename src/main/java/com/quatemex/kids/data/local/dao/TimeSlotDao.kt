/*
 * Lists allowed time slots in ascending startTimeSeconds order, either all of them or only those
 * with isActive = 1, as Flows or a one-shot list. It also inserts and deletes single slots.
 */
package com.quatemex.kids.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quatemex.kids.data.local.entity.AllowedTimeSlotEntity
import kotlinx.coroutines.flow.Flow

/**
 * QuateMex Kids: 허용 시간대 DAO
 */
@Dao
interface TimeSlotDao {
    @Query("SELECT * FROM allowed_time_slots ORDER BY startTimeSeconds ASC")
    fun getAllSlotsFlow(): Flow<List<AllowedTimeSlotEntity>>

    @Query("SELECT * FROM allowed_time_slots WHERE isActive = 1 ORDER BY startTimeSeconds ASC")
    fun getAllActiveSlotsFlow(): Flow<List<AllowedTimeSlotEntity>>

    @Query("SELECT * FROM allowed_time_slots WHERE isActive = 1 ORDER BY startTimeSeconds ASC")
    suspend fun getAllActiveSlots(): List<AllowedTimeSlotEntity>

    /**
     * Returns the row id of the inserted row. Under REPLACE, a conflicting row is deleted and the
     * new one is inserted in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(slot: AllowedTimeSlotEntity): Long

    /**
     * Room deletes the row whose primary key matches the given entity. If nothing matches, nothing
     * is removed.
     */
    @Delete
    suspend fun delete(slot: AllowedTimeSlotEntity)
}
