/*
 * Maps a sites row with an optional regex column r, an optional domain column d and a JSON payload
 * in data.
 */
package com.log.me.once.extension

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONException
import org.json.JSONObject

@Entity(tableName = "sites")
data class SiteEntity(
    @PrimaryKey
    val id: Int,
    @ColumnInfo(name = "uid")
    val userId: Int,
    @ColumnInfo(name = "r")
    val passwordRegex: String?,
    @ColumnInfo(name = "d")
    val passkeyDomain: String?,
    @ColumnInfo(name = "data")
    val json: String?
) {
    @Throws(JSONException::class)
    fun jsonObject(): JSONObject {
        return JSONObject(json)
    }

    /**
     * Parses json on every call and passes the result to Site, and a JSONException from the
     * parsing reaches the caller.
     */
    @Throws(JSONException::class)
    fun load(): Site {
        return Site(jsonObject())
    }
}
