package com.velnoro.p3.data.room

import androidx.sqlite.SQLiteStatement
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus

/**
 * Binds typed args to this statement, in list order starting at index 1.
 * Arguments of unsupported types are skipped.
 * @param args The typed arguments to bind in order
 */
fun SQLiteStatement.bindTypedArgs(args: List<Any>) {
    // SQLite parameters are 1-based, so element 0 binds to ?1.
    args.forEachIndexed { index, arg ->
        val bindIndex = index + 1
        // An unsupported type leaves its slot unbound without throwing. The index still advances,
        // so later arguments keep their positions. Float is widened to Double because there is no
        // float binding.
        when (arg) {
            is String -> bindText(bindIndex, arg)
            is Int -> bindInt(bindIndex, arg)
            is Long -> bindLong(bindIndex, arg)
            is Double -> bindDouble(bindIndex, arg)
            is Float -> bindDouble(bindIndex, arg.toDouble())
            is Boolean -> bindBoolean(bindIndex, arg)
            is ByteArray -> bindBlob(bindIndex, arg)
            // other types are left unbound
            else -> {}
        }
    }
}

/** Start of this calendar day as epoch milliseconds, in the system time zone. */
internal fun LocalDate.startOfDayEpochMs(): Long =
    atStartOfDayIn(TimeZone.currentSystemDefault()).toEpochMilliseconds()

/** Start of the next calendar day, as epoch milliseconds, in the system time zone. */
internal fun LocalDate.nextDayStartEpochMs(): Long =
    plus(1, DateTimeUnit.DAY).startOfDayEpochMs()
