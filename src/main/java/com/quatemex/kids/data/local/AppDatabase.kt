/*
 * Defines the Room database over the whitelist, policy, time-slot and daily-usage tables and hands
 * out one shared instance per process. The first time the database file is created, a callback
 * seeds defaults on an IO coroutine. These are a set of phone, messaging and calculator packages
 * plus this app, a policy of 120 weekday and 240 weekend minutes, and one active 08:00–21:00 slot
 * for every day. The seeding looks the database up again through getInstance, so it depends on the
 * instance being stored before the callback runs.
 */
package com.quatemex.kids.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.quatemex.kids.data.local.dao.AppPolicyDao
import com.quatemex.kids.data.local.dao.DailyUsageDao
import com.quatemex.kids.data.local.dao.TimeSlotDao
import com.quatemex.kids.data.local.dao.WhitelistAppDao
import com.quatemex.kids.data.local.entity.AllowedTimeSlotEntity
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import com.quatemex.kids.data.local.entity.DailyUsageEntity
import com.quatemex.kids.data.local.entity.WhitelistAppEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * QuateMex Kids 로컬 데이터베이스
 */
@Database(
    entities = [
        WhitelistAppEntity::class,
        AppPolicyEntity::class,
        AllowedTimeSlotEntity::class,
        DailyUsageEntity::class
    ],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun whitelistAppDao(): WhitelistAppDao
    abstract fun appPolicyDao(): AppPolicyDao
    abstract fun timeSlotDao(): TimeSlotDao
    abstract fun dailyUsageDao(): DailyUsageDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // The first caller builds the database under the companion's lock and stores it. Later
            // callers get the stored instance from the volatile read without locking.
            return INSTANCE ?: synchronized(this) {
                // applicationContext keeps the singleton from holding an activity. Changing the
                // file name opens a different, empty database, which would be seeded again.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "quatemex_local.db"
                )
                .addCallback(object : RoomDatabase.Callback() {
                    // Room calls this only when it creates the database file, not on every open.
                    // Defaults are therefore written once, until the app data is cleared.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                        // 백그라운드 스레드에서 초기 데이터(화이트리스트, 기본 정책, 타임슬롯) 시딩
                        CoroutineScope(Dispatchers.IO).launch {
                            // build does not open the database. By the time this callback fires on
                            // the first real access, INSTANCE is assigned, and this call returns
                            // it instead of building again.
                            val database = getInstance(context)
                            
                            // 1) 기본 화이트리스트 추가
                            val defaultWhitelist = listOf(
                                WhitelistAppEntity("com.google.android.dialer", "전화 (Google)", true),
                                WhitelistAppEntity("com.samsung.android.dialer", "전화 (Samsung)", true),
                                WhitelistAppEntity("com.samsung.android.messaging", "메시지", true),
                                WhitelistAppEntity("com.google.android.apps.messaging", "메시지 (Google)", true),
                                WhitelistAppEntity("com.sec.android.app.popupcalculator", "계산기", false),
                                WhitelistAppEntity("com.google.android.calculator", "계산기", false),
                                WhitelistAppEntity("com.quatemex.kids", "QuateMex Kids", true)
                            )
                            // insert uses REPLACE, so on a key conflict an existing row is
                            // overwritten rather than the insert failing.
                            defaultWhitelist.forEach { database.whitelistAppDao().insert(it) }
                            
                            // 2) 제한 정책 기본값 (120분, 240분)
                            database.appPolicyDao().insertOrUpdate(
                                AppPolicyEntity(
                                    dailyLimitWeekdayMinutes = 120,
                                    dailyLimitWeekendMinutes = 240
                                )
                            )
                            
                            // 3) 기본 시간 슬롯 (전일 08:00 ~ 21:00 허용)
                            database.timeSlotDao().insert(
                                AllowedTimeSlotEntity(
                                    label = "기본 자유시간",
                                    startTime = "08:00",
                                    endTime = "21:00",
                                    daysOfWeek = "MON,TUE,WED,THU,FRI,SAT,SUN",
                                    isActive = true
                                )
                            )
                        }
                    }
                })
                .build()
                // Assigned before returning, so every later call, including the seeding coroutine,
                // shares this one instance.
                INSTANCE = instance
                instance
            }
        }
    }
}
