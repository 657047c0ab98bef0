/*
 * Stores whitelisted packages. It offers a name-sorted Flow for display, an unsorted one-shot
 * list, an existence check by package, and insert or delete by entity or package name.
 */
package com.quatemex.kids.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quatemex.kids.data.local.entity.WhitelistAppEntity
import kotlinx.coroutines.flow.Flow

/**
 * QuateMex Kids: 화이트리스트 앱 DAO
 */
@Dao
interface WhitelistAppDao {
    @Query("SELECT * FROM whitelist_apps ORDER BY appName ASC")
    fun getAllWhitelistAppsFlow(): Flow<List<WhitelistAppEntity>>

    @Query("SELECT * FROM whitelist_apps")
    suspend fun getAllWhitelistApps(): List<WhitelistAppEntity>

    /**
     * EXISTS yields 0 or 1, which maps to Boolean. A package that is not stored gives false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM whitelist_apps WHERE packageName = :packageName)")
    suspend fun isWhitelisted(packageName: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(app: WhitelistAppEntity)

    @Delete
    suspend fun delete(app: WhitelistAppEntity)

    /**
     * Deletes by packageName alone, so no full entity is needed. An unknown package deletes
     * nothing.
     */
    @Query("DELETE FROM whitelist_apps WHERE packageName = :packageName")
    suspend fun deleteByPackage(packageName: String)
}
