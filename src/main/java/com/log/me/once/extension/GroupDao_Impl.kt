/*
 * Stores group records in the groups table of a RoomDatabase. insert and delete go through
 * statement adapters built once in init, and getByUserId runs a query and maps each row to a
 * GroupEntity. Every call runs under performBlocking, so it blocks the calling thread until the
 * database work ends. Writes run in a transaction and the read is marked read-only.
 */
package com.log.me.once.extension

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class GroupDao_Impl(
  __db: RoomDatabase,
) : GroupDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfGroupEntity: EntityInsertAdapter<GroupEntity>

  private val __deleteAdapterOfGroupEntity: EntityDeleteOrUpdateAdapter<GroupEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGroupEntity = object : EntityInsertAdapter<GroupEntity>() {
      // OR REPLACE makes a group whose id is already stored overwrite that row rather than fail.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `groups` (`id`,`uid`,`data`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GroupEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.userId.toLong())
        val _tmpJson: String? = entity.json
        // A null json is stored as SQL NULL, and getByUserId turns NULL back into null.
        if (_tmpJson == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpJson)
        }
      }
    }
    this.__deleteAdapterOfGroupEntity = object : EntityDeleteOrUpdateAdapter<GroupEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `groups` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GroupEntity) {
        statement.bindLong(1, entity.id.toLong())
      }
    }
  }

  /**
   * All the given groups go in within one transaction; passing none inserts nothing.
   */
  public override fun insert(vararg groups: GroupEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfGroupEntity.insert(_connection, groups)
  }

  public override fun delete(site: GroupEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __deleteAdapterOfGroupEntity.handle(_connection, site)
  }

  public override fun getByUserId(id: Int): List<GroupEntity> {
    val _sql: String = "SELECT * FROM groups WHERE uid = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        // Columns are found by name because the query selects *, so the table's column order
        // doesn't matter; a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "data")
        val _result: MutableList<GroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmpJson: String?
          if (_stmt.isNull(_columnIndexOfJson)) {
            _tmpJson = null
          } else {
            _tmpJson = _stmt.getText(_columnIndexOfJson)
          }
          _item = GroupEntity(_tmpId, _tmpUserId, _tmpJson)
          _result.add(_item)
        }
        // No matching rows give an empty list, not null.
        _result
      } finally {
        // Closed in finally so a failed read doesn't leave the statement open.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Lists no converter classes; every column maps to a plain Int or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
