/*
 * Holds the id and r columns read by SiteDao.getForPasswordRegex.
 */
package com.log.me.once.extension

import androidx.room.ColumnInfo
import java.util.regex.Pattern

data class SiteEntityPassword(
    @ColumnInfo(name = "id")
    val id: Int,
    @ColumnInfo(name = "r")
    val passwordRegex: String?
) {
    /**
     * Compiles the stored regex case-insensitively on every call, and invalid syntax throws
     * PatternSyntaxException.
     */
    fun getRegexPattern(): Pattern {
        return Pattern.compile(passwordRegex, Pattern.CASE_INSENSITIVE)
    }
}
