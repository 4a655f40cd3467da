/*
 * Reads, upserts and deletes rows of the groups table, selecting a user's groups by the uid
 * column.
 */
package com.log.me.once.extension

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GroupDao {
    @Query("SELECT * FROM groups WHERE uid = :id")
    fun getByUserId(id: Int): List<GroupEntity>

    /**
     * REPLACE overwrites a row with the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg groups: GroupEntity)

    @Delete
    fun delete(site: GroupEntity)
}
