/*
 * Keeps site records in the sites table. Each row holds an id, an owner uid, an optional
 * passwordRegex in r, an optional passkeyDomain in d and a data text. Writes go through the insert
 * and delete adapters built in init, or through a direct DELETE by id. Reads prepare a statement,
 * bind their ids, step through the rows and map each one, the full-row queries through readSite.
 * Every call blocks the calling thread under performBlocking, with writes in a transaction and
 * reads marked read-only.
 */
package com.log.me.once.extension

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class SiteDao_Impl(
  __db: RoomDatabase,
) : SiteDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSiteEntity: EntityInsertAdapter<SiteEntity>

  private val __deleteAdapterOfSiteEntity: EntityDeleteOrUpdateAdapter<SiteEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSiteEntity = object : EntityInsertAdapter<SiteEntity>() {
      // OR REPLACE makes insert an upsert on id: a site whose id is already stored overwrites that
      // row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sites` (`id`,`uid`,`r`,`d`,`data`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SiteEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.userId.toLong())
        // Each nullable field is bound as SQL NULL when absent; the IS NOT NULL filters in the two
        // narrow queries skip exactly these rows.
        val _tmpPasswordRegex: String? = entity.passwordRegex
        if (_tmpPasswordRegex == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpPasswordRegex)
        }
        val _tmpPasskeyDomain: String? = entity.passkeyDomain
        if (_tmpPasskeyDomain == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPasskeyDomain)
        }
        val _tmpJson: String? = entity.json
        if (_tmpJson == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpJson)
        }
      }
    }
    this.__deleteAdapterOfSiteEntity = object : EntityDeleteOrUpdateAdapter<SiteEntity>() {
      // Matches on id alone, so only the passed entity's id matters.
      protected override fun createQuery(): String = "DELETE FROM `sites` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SiteEntity) {
        statement.bindLong(1, entity.id.toLong())
      }
    }
  }

  public override fun insert(vararg sites: SiteEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSiteEntity.insert(_connection, sites)
  }

  public override fun delete(site: SiteEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __deleteAdapterOfSiteEntity.handle(_connection, site)
  }

  public override fun getById(id: Int): SiteEntity {
    val _sql: String = "SELECT * FROM sites WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _result: SiteEntity
        if (_stmt.step()) {
          _result = readSite(_stmt)
        } else {
          // A missing id throws IllegalStateException with this message instead of returning null,
          // so callers should ask only for ids they know exist.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <com.log.me.once.extension.SiteEntity>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getForPasswordRegex(id: Int): List<SiteEntityPassword> {
    // Rows with no r are filtered out in SQL, so each result carries a pattern even though the
    // field type allows null.
    val _sql: String = "SELECT id, r FROM sites WHERE uid = ? AND r IS NOT NULL"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        // Fixed indexes work here because the query names its two columns in order: 0 is id, 1 is
        // r.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfPasswordRegex: Int = 1
        val _result: MutableList<SiteEntityPassword> = mutableListOf()
        while (_stmt.step()) {
          val _item: SiteEntityPassword
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpPasswordRegex: String?
          if (_stmt.isNull(_columnIndexOfPasswordRegex)) {
            _tmpPasswordRegex = null
          } else {
            _tmpPasswordRegex = _stmt.getText(_columnIndexOfPasswordRegex)
          }
          _item = SiteEntityPassword(_tmpId, _tmpPasswordRegex)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getForPasskeyDomain(id: Int): List<SiteEntityPasskey> {
    // Same shape as getForPasswordRegex but over d: only the user's sites that have a domain come
    // back.
    val _sql: String = "SELECT id, d FROM sites WHERE uid = ? AND d IS NOT NULL"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = 0
        val _columnIndexOfPasskeyDomain: Int = 1
        val _result: MutableList<SiteEntityPasskey> = mutableListOf()
        while (_stmt.step()) {
          val _item: SiteEntityPasskey
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpPasskeyDomain: String?
          if (_stmt.isNull(_columnIndexOfPasskeyDomain)) {
            _tmpPasskeyDomain = null
          } else {
            _tmpPasskeyDomain = _stmt.getText(_columnIndexOfPasskeyDomain)
          }
          _item = SiteEntityPasskey(_tmpId, _tmpPasskeyDomain)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getByIds(ids: List<Int>): List<SiteEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM sites WHERE id IN (")
    val _inputSize: Int = ids.size
    // Adds one ? per id, so the bind loop fills placeholders 1 to n in list order; e.g. ids [4, 9]
    // give IN (?,?) bound to 4 and 9.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite counts bind indexes from 1, so the counter starts there and rises once per id.
        for (_item: Int in ids) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        val _result: MutableList<SiteEntity> = mutableListOf()
        // Rows come back in SQLite's order, not the order of ids; ids with no row are left out
        // rather than failing, and a repeated id still yields its row only once.
        while (_stmt.step()) {
          _result.add(readSite(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getByUserId(id: Int): List<SiteEntity> {
    val _sql: String = "SELECT * FROM sites WHERE uid = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _result: MutableList<SiteEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(readSite(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes a site knowing only its id, without loading it first; an id with no row deletes
   * nothing and doesn't fail.
   */
  public override fun deleteById(id: Int) {
    val _sql: String = "DELETE FROM sites WHERE id = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        // One step runs the DELETE; its return value isn't needed.
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps the current row of a SELECT * statement into a SiteEntity, so it must be called only
   * after step returned true. Column indexes are looked up by name on each call, which lets
   * getById, getByIds and getByUserId share it regardless of column order.
   */
  private fun readSite(_stmt: SQLiteStatement): SiteEntity {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "uid")
    val _columnIndexOfPasswordRegex: Int = getColumnIndexOrThrow(_stmt, "r")
    val _columnIndexOfPasskeyDomain: Int = getColumnIndexOrThrow(_stmt, "d")
    val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "data")
    val _tmpId: Int
    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
    val _tmpUserId: Int
    _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
    val _tmpPasswordRegex: String?
    if (_stmt.isNull(_columnIndexOfPasswordRegex)) {
      _tmpPasswordRegex = null
    } else {
      _tmpPasswordRegex = _stmt.getText(_columnIndexOfPasswordRegex)
    }
    val _tmpPasskeyDomain: String?
    if (_stmt.isNull(_columnIndexOfPasskeyDomain)) {
      _tmpPasskeyDomain = null
    } else {
      _tmpPasskeyDomain = _stmt.getText(_columnIndexOfPasskeyDomain)
    }
    val _tmpJson: String?
    if (_stmt.isNull(_columnIndexOfJson)) {
      _tmpJson = null
    } else {
      _tmpJson = _stmt.getText(_columnIndexOfJson)
    }
    return SiteEntity(_tmpId, _tmpUserId, _tmpPasswordRegex, _tmpPasskeyDomain, _tmpJson)
  }

  public companion object {
    /**
     * Lists no converter classes; every column maps to a plain Int or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
