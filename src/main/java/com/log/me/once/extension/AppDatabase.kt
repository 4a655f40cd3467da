/*
 * Declares the Room database over the users, sites and groups tables and keeps one shared
 * instance. getInstance builds it on the first call while holding a lock, caches it in a volatile
 * field, and returns the cached object and its DAOs on every later call.
 */
package com.log.me.once.extension

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [UserEntity::class, SiteEntity::class, GroupEntity::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun siteDao(): SiteDao
    abstract fun groupDao(): GroupDao

    companion object {
        const val DB_NAME = "user_data"

        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            return synchronized(this) {
                // On a version mismatch with no migration, the tables are dropped and recreated,
                // and queries may run on the main thread.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DB_NAME
                )
                    .fallbackToDestructiveMigration(true)
                    .allowMainThreadQueries()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
