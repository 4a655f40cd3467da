/*
 * Holds the id and d columns read by SiteDao.getForPasskeyDomain.
 */
package com.log.me.once.extension

import androidx.room.ColumnInfo

data class SiteEntityPasskey(
    @ColumnInfo(name = "id")
    val id: Int,
    @ColumnInfo(name = "d")
    val passkeyDomain: String?
)
