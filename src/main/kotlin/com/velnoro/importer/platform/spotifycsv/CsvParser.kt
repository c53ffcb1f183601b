/*
 * Splits CSV text lazily into rows of string fields, pulling character codes through
 * CsvTokenizer's peek and next from a CharReader. parseText and parseWith both feed parseReader,
 * which runs a small state machine. Inside a quoted field, commas, line breaks and doubled quotes
 * are kept as text. Outside quotes, a comma ends a field, and CR, LF or CRLF ends a row. A leading
 * byte-order mark is dropped, and input that ends inside quotes throws UnterminatedQuoteException.
 */
package com.velnoro.importer.platform.spotifycsv

object CsvParser {

    class UnterminatedQuoteException :
        IllegalArgumentException("Unterminated quoted field in CSV input")

    fun stripBom(sequence: CharSequence): CharSequence =
        if (sequence.startsWith('\uFEFF')) sequence.subSequence(1, sequence.length)
        else sequence

    fun parseReader(reader: CharReader): Sequence<List<String>> = sequence {
        val tokenizer = CsvTokenizer(reader)

        if (tokenizer.peek() == 0xFEFF) {
            tokenizer.next()
        }
        if (tokenizer.peek() < 0) {
            // Empty input: yield no rows.
            return@sequence
        }

        val row = mutableListOf<String>()
        val buf = StringBuilder()
        var inQuotes = false
        // Marks that the current field opened with a quote, so a lone empty quoted field at end of
        // input, as in "", still yields the row [""].
        var rowStarted = false

        while (true) {
            val c = tokenizer.next()
            if (c < 0) {
                if (inQuotes) throw UnterminatedQuoteException()
                // Emit the final partial row if there is anything pending.
                if (buf.isNotEmpty() || row.isNotEmpty() || rowStarted) {
                    // Input that ends right after a line break leaves buf, row and rowStarted all
                    // empty, so "a\n" yields only [a], with no trailing blank row.
                    row.add(buf.toString())
                    yield(row.toList())
                }
                return@sequence
            }
            val ch = c.toChar()

            if (inQuotes) {
                when (ch) {
                    '"' -> {
                        // A doubled quote inside a quoted field stands for one literal quote, so
                        // "a""b" yields a"b.
                        if (tokenizer.peek() == '"'.code) {
                            buf.append('"')
                            tokenizer.next() // consume the second quote
                        } else {
                            inQuotes = false
                        }
                    }
                    else -> buf.append(ch) // bare \n / \r are literal inside quotes
                }
                continue
            }

            // Outside quotes.
            when (ch) {
                '"' -> {
                    // A quote char outside a quoted field is treated as a literal.
                    // A quoted field must be the first character of the field; if we
                    // already have content in this field we just append the quote.
                    if (buf.isEmpty()) {
                        inQuotes = true
                        rowStarted = true
                    } else {
                        buf.append('"')
                    }
                }
                ',' -> {
                    row.add(buf.toString())
                    buf.clear()
                    rowStarted = false
                }
                '\r' -> {
                    // Consumes the LF of a CRLF pair so that it does not end a second, empty row.
                    if (tokenizer.peek() == '\n'.code) tokenizer.next()
                    row.add(buf.toString())
                    buf.clear()
                    rowStarted = false
                    // Yields a copy because row is cleared and reused for the next line.
                    yield(row.toList())
                    row.clear()
                }
                '\n' -> {
                    row.add(buf.toString())
                    buf.clear()
                    rowStarted = false
                    yield(row.toList())
                    row.clear()
                }
                else -> buf.append(ch)
            }
        }
    }

    /**
     * Builds the reader from the factory and closes it once the parsed rows are exhausted or
     * parsing throws.
     */
    fun parseWith(text: String, factory: (String) -> CharReader): Sequence<List<String>> = sequence {
        val reader = factory(text)
        try {
            for (row in parseReader(reader)) {
                yield(row)
            }
        } finally {
            reader.close()
        }
    }

    fun parseText(text: CharSequence): Sequence<List<String>> {
        val cleaned = stripBom(text).toString()
        return parseReader(CharArrayReader(cleaned))
    }
}
