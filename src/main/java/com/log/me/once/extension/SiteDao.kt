/*
 * Reads sites rows by id, by owning user, or by the optional password-regex and passkey-domain
 * columns, and inserts or deletes rows.
 */
package com.log.me.once.extension

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SiteDao {
    @Query("SELECT * FROM sites WHERE id = :id")
    fun getById(id: Int): SiteEntity

    /**
     * Returns only id and r for a user's rows with a non-null regex, mapped into
     * SiteEntityPassword.
     */
    @Query("SELECT id, r FROM sites WHERE uid = :id AND r IS NOT NULL")
    fun getForPasswordRegex(id: Int): List<SiteEntityPassword>

    /**
     * Does the same with the d column, mapped into SiteEntityPasskey.
     */
    @Query("SELECT id, d FROM sites WHERE uid = :id AND d IS NOT NULL")
    fun getForPasskeyDomain(id: Int): List<SiteEntityPasskey>

    @Query("SELECT * FROM sites WHERE id IN (:ids)")
    fun getByIds(ids: List<Int>): List<SiteEntity>

    @Query("SELECT * FROM sites WHERE uid = :id")
    fun getByUserId(id: Int): List<SiteEntity>

    /**
     * REPLACE overwrites any row with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg sites: SiteEntity)

    @Delete
    fun delete(site: SiteEntity)

    @Query("DELETE FROM sites WHERE id = :id")
    fun deleteById(id: Int)
}
