/*
 * Reads the single policy row with id 1, either once or as a Flow that emits again on table
 * changes. Insert uses REPLACE, so it also works as an update.
 */
package com.quatemex.kids.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import kotlinx.coroutines.flow.Flow

/**
 * QuateMex Kids: 앱 제한 정책 DAO
 */
@Dao
interface AppPolicyDao {
    @Query("SELECT * FROM app_policy WHERE id = 1")
    suspend fun getPolicy(): AppPolicyEntity?

    @Query("SELECT * FROM app_policy WHERE id = 1")
    fun getPolicyFlow(): Flow<AppPolicyEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(policy: AppPolicyEntity)
}
