package com.velnoro.p3.data.room.daos

/** Comma-separated `?` placeholders for an `IN (...)` list of [count] bound values. */
internal fun getQuestionMarks(count: Int): String = List(count) { "?" }.joinToString(",")
