/*
 * Lists whitelisted apps as Room rows keyed by package name, so each package is stored once.
 */
package com.quatemex.kids.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "whitelist_apps")
data class WhitelistAppEntity(
    @PrimaryKey val packageName: String,
    val appName: String,
    val isSystemApp: Boolean = false
)
