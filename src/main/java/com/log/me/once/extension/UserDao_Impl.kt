package com.log.me.once.extension

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class UserDao_Impl(
  __db: RoomDatabase,
) : UserDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfUserEntity: EntityInsertAdapter<UserEntity>

  private val __deleteAdapterOfUserEntity: EntityDeleteOrUpdateAdapter<UserEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfUserEntity = object : EntityInsertAdapter<UserEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `users` (`id`,`u`,`data`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.updated)
        val _tmpJson: String? = entity.json
        if (_tmpJson == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpJson)
        }
      }
    }
    this.__deleteAdapterOfUserEntity = object : EntityDeleteOrUpdateAdapter<UserEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `users` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
        statement.bindLong(1, entity.id.toLong())
      }
    }
  }

  public override fun insert(vararg users: UserEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfUserEntity.insert(_connection, users)
  }

  public override fun delete(user: UserEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __deleteAdapterOfUserEntity.handle(_connection, user)
  }

  public override fun getById(id: Int): UserEntity {
    val _sql: String = "SELECT * FROM users WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _result: UserEntity
        if (_stmt.step()) {
          _result = readUser(_stmt)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <com.log.me.once.extension.UserEntity>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getLastUser(): UserEntity? {
    val _sql: String = "SELECT * FROM users ORDER BY u DESC LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: UserEntity?
        if (_stmt.step()) {
          _result = readUser(_stmt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getLastUserId(): Int {
    val _sql: String = "SELECT id FROM users ORDER BY u DESC LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  private fun readUser(_stmt: SQLiteStatement): UserEntity {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfUpdated: Int = getColumnIndexOrThrow(_stmt, "u")
    val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "data")
    val _tmpId: Int
    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
    val _tmpUpdated: Long
    _tmpUpdated = _stmt.getLong(_columnIndexOfUpdated)
    val _tmpJson: String?
    if (_stmt.isNull(_columnIndexOfJson)) {
      _tmpJson = null
    } else {
      _tmpJson = _stmt.getText(_columnIndexOfJson)
    }
    return UserEntity(_tmpId, _tmpUpdated, _tmpJson)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
