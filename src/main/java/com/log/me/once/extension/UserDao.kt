/*
 * Reads, upserts and deletes users rows, and picks the most recently updated user by the u column.
 */
package com.log.me.once.extension

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserDao {
    @Query("SELECT * FROM users WHERE id = :id")
    fun getById(id: Int): UserEntity

    /**
     * Sorting u in descending order puts the largest value first, and the nullable return type
     * yields null when the table is empty.
     */
    @Query("SELECT * FROM users ORDER BY u DESC LIMIT 1")
    fun getLastUser(): UserEntity?

    @Query("SELECT id FROM users ORDER BY u DESC LIMIT 1")
    fun getLastUserId(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg users: UserEntity)

    @Delete
    fun delete(user: UserEntity)
}
