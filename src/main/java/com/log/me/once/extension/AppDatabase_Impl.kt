/*
 * Implements AppDatabase for Room by creating and dropping the users, sites and groups tables,
 * checking that an opened database has the expected columns, and serving one lazily built DAO per
 * type. When the file is opened, createAllTables runs on a new database, onValidateSchema runs
 * after a migration, and onOpen starts invalidation tracking. The three table names are repeated
 * in the create, drop, validate, tracker and clear code, so a new table must be added in each of
 * these places.
 */
package com.log.me.once.extension

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on first request and then reused, and the default lazy is synchronized, so
   * concurrent callers get one instance tied to this database.
   */
  private val _userDao: Lazy<UserDao> = lazy {
    UserDao_Impl(this)
  }

  private val _siteDao: Lazy<SiteDao> = lazy {
    SiteDao_Impl(this)
  }

  private val _groupDao: Lazy<GroupDao> = lazy {
    GroupDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches the @Database annotation, and the first hash is written into
    // room_master_table and compared on later opens to detect a schema that differs from this
    // code.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "45685cf573c1c4eec211e404993c1903", "04b608c01cb5ab7878c5b217f7af8f8c") {
      // IF NOT EXISTS keeps these statements from failing on existing tables, and NOT NULL is set
      // only on the non-null Kotlin fields id, u and uid.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` INTEGER NOT NULL, `u` INTEGER NOT NULL, `data` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sites` (`id` INTEGER NOT NULL, `uid` INTEGER NOT NULL, `r` TEXT, `d` TEXT, `data` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`id` INTEGER NOT NULL, `uid` INTEGER NOT NULL, `data` TEXT, PRIMARY KEY(`id`))")
        // The master table keeps a single row with id 42 that holds the schema hash, and INSERT OR
        // REPLACE overwrites that row instead of adding a second one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '45685cf573c1c4eec211e404993c1903')")
      }

      // Drops the three entity tables but leaves room_master_table, so a destructive rebuild can
      // recreate them through createAllTables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `users`")
        connection.execSQL("DROP TABLE IF EXISTS `sites`")
        connection.execSQL("DROP TABLE IF EXISTS `groups`")
      }

      // Starts change tracking on every open, so writes through the DAOs notify observers of the
      // three tables.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Removes any full-text-search sync triggers before a migration runs.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the live tables in the order users, sites, groups and fails on the first one that
      // differs. Each Column takes a name, a SQL type, a not-null flag and a primary-key position,
      // so id is key column 1 and the nullable TEXT columns pass false.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsUsers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUsers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("u", TableInfo.Column("u", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("data", TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUsers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUsers: TableInfo = TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers)
        val _existingUsers: TableInfo = read(connection, "users")
        // For example, if users lacked the u column, equals fails and the message shows the entity
        // class, the expected TableInfo and the found one, and sites and groups are not checked.
        if (!_infoUsers.equals(_existingUsers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |users(com.log.me.once.extension.UserEntity).
              | Expected:
              |""".trimMargin() + _infoUsers + """
              |
              | Found:
              |""".trimMargin() + _existingUsers)
        }
        val _columnsSites: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSites.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSites.put("uid", TableInfo.Column("uid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSites.put("r", TableInfo.Column("r", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSites.put("d", TableInfo.Column("d", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSites.put("data", TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSites: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSites: TableInfo = TableInfo("sites", _columnsSites, _foreignKeysSites, _indicesSites)
        val _existingSites: TableInfo = read(connection, "sites")
        if (!_infoSites.equals(_existingSites)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sites(com.log.me.once.extension.SiteEntity).
              | Expected:
              |""".trimMargin() + _infoSites + """
              |
              | Found:
              |""".trimMargin() + _existingSites)
        }
        val _columnsGroups: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroups.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("uid", TableInfo.Column("uid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("data", TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroups: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroups: TableInfo = TableInfo("groups", _columnsGroups, _foreignKeysGroups, _indicesGroups)
        val _existingGroups: TableInfo = read(connection, "groups")
        if (!_infoGroups.equals(_existingGroups)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |groups(com.log.me.once.extension.GroupEntity).
              | Expected:
              |""".trimMargin() + _infoGroups + """
              |
              | Found:
              |""".trimMargin() + _existingGroups)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Tracks the three tables, with no FTS shadow tables and no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "users", "sites", "groups")
  }

  /**
   * Deletes all rows but keeps the tables, and the false flag matches the empty foreign-key sets
   * declared in onValidateSchema.
   */
  public override fun clearAllTables() {
    super.performClear(false, "users", "sites", "groups")
  }

  /**
   * Lists, for each DAO interface, the converter classes its implementation requires, so Room can
   * check that they were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(UserDao::class, UserDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SiteDao::class, SiteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupDao::class, GroupDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto migrations exist, so a version change falls back to the destructive rebuild set in
   * getInstance.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun userDao(): UserDao = _userDao.value

  public override fun siteDao(): SiteDao = _siteDao.value

  public override fun groupDao(): GroupDao = _groupDao.value
}
