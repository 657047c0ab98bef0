/*
 * Applies a whitelist checkbox change to the database: checked inserts a row built from the app's
 * package, name and system flag, unchecked deletes by package. Each call launches its own
 * coroutine and returns at once.
 */
package com.quatemex.kids.ui.screens

import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.WhitelistAppEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WhitelistToggleListener(
    private val coroutineScope: CoroutineScope,
    private val db: AppDatabase,
    private val appItem: InstalledAppItem
) : (Boolean) -> Unit {

    override fun invoke(isChecked: Boolean) {
        coroutineScope.launch {
            if (isChecked) {
                db.whitelistAppDao().insert(WhitelistAppEntity(appItem.packageName, appItem.appName, appItem.isSystem))
            } else {
                // Removal is keyed only on the package name.
                db.whitelistAppDao().deleteByPackage(appItem.packageName)
            }
        }
    }
}
