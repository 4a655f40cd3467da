/*
 * Maps a users row whose u column holds the Long that UserDao sorts on, with its payload kept as
 * raw JSON text.
 */
package com.log.me.once.extension

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONObject

@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey
    val id: Int,
    @ColumnInfo(name = "u")
    val updated: Long,
    @ColumnInfo(name = "data")
    val json: String?
) {
    fun jsonObject(): JSONObject {
        return JSONObject(json)
    }
}
