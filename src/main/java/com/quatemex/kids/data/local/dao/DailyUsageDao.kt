/*
 * Keeps one usage row per date string, read once or as a Flow. A row can be replaced whole or have
 * its usedSeconds raised in place.
 */
package com.quatemex.kids.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quatemex.kids.data.local.entity.DailyUsageEntity
import kotlinx.coroutines.flow.Flow

/**
 * QuateMex Kids: 일일 사용 이력 DAO
 */
@Dao
interface DailyUsageDao {
    @Query("SELECT * FROM daily_usage WHERE date = :date")
    suspend fun getUsage(date: String): DailyUsageEntity?

    @Query("SELECT * FROM daily_usage WHERE date = :date")
    fun getUsageFlow(date: String): Flow<DailyUsageEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(usage: DailyUsageEntity)

    /**
     * Changes only an existing row for that date, so that row must be inserted first. For example,
     * 300 plus 60 gives 360, and lastUpdatedMillis becomes now.
     */
    @Query("UPDATE daily_usage SET usedSeconds = usedSeconds + :seconds, lastUpdatedMillis = :now WHERE date = :date")
    suspend fun addUsageSeconds(date: String, seconds: Long, now: Long = System.currentTimeMillis())
}
