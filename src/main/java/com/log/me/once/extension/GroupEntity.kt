/*
 * Maps a groups row, owned by a user through uid, whose payload stays raw JSON text until
 * jsonObject parses it.
 */
package com.log.me.once.extension

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONObject

@Entity(tableName = "groups")
data class GroupEntity(
    @PrimaryKey
    val id: Int,
    @ColumnInfo(name = "uid")
    val userId: Int,
    @ColumnInfo(name = "data")
    val json: String?
) {
    fun jsonObject(): JSONObject {
        return JSONObject(json)
    }
}
