/*
 * Minimal JSON for the manager protocol. encode writes maps in their iteration order (so a
 * linkedMapOf keeps the order written), lists, strings, numbers, booleans and null. parse reads
 * one top-level object into LinkedHashMaps and Lists, giving Long for integers and Double for other
 * numbers; duplicate keys, trailing text and malformed input throw IllegalArgumentException.
 */
package com.calrorex.npcmonitortest.manager.transport

object ManagerJson {
    /**
     * Because encode accepts only a map, its output is always a JSON object; every nested value is
     * written recursively through write.
     */
    fun encode(value: Map<String, Any?>): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> quote(out, value)
            is Boolean -> out.append(value)
            is Double, is Float -> { require((value as Number).toDouble().isFinite()); out.append(value) }
            is Number -> out.append(value.toLong())
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { i, (k, v) ->
                    if (i > 0) out.append(',')
                    // Keys are cast to String, so a map with a non-String key throws
                    // ClassCastException here.
                    quote(out, k as String); out.append(':'); write(out, v)
                }
                out.append('}')
            }
            is List<*> -> {
                out.append('[')
                value.forEachIndexed { i, v -> if (i > 0) out.append(','); write(out, v) }
                out.append(']')
            }
            else -> throw IllegalArgumentException("UNSUPPORTED_JSON_VALUE")
        }
    }

    private fun quote(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) when {
            c == '"' -> out.append("\\\"")
            c == '\\' -> out.append("\\\\")
            c == '\n' -> out.append("\\n")
            c == '\r' -> out.append("\\r")
            c == '\t' -> out.append("\\t")
            c < ' ' -> out.append("\\u%04x".format(c.code))
            else -> out.append(c)
        }
        out.append('"')
    }

    @Suppress("UNCHECKED_CAST")
    fun parse(text: String): Map<String, Any?> {
        val reader = Reader(text)
        reader.space()
        // The top level must be an object; an array or a bare value fails here with
        // IllegalArgumentException.
        require(reader.peek() == '{')
        val value = reader.value() as Map<String, Any?>
        reader.space()
        // After the value and any trailing whitespace, pos must reach the end, so input such as {}
        // x is rejected.
        require(reader.pos == text.length)
        return value
    }

    private class Reader(val s: String) {
        var pos = 0
        /**
         * peek throws END past the last character, so each loop that peeks stops on truncated
         * input; for example, {"a":1 fails where the closing brace is missing.
         */
        fun peek(): Char = if (pos < s.length) s[pos] else throw IllegalArgumentException("END")
        fun space() { while (pos < s.length && s[pos] in " \t\r\n") pos++ }
        fun expect(c: Char) { require(peek() == c); pos++ }

        fun value(): Any? {
            space()
            return when (val c = peek()) {
                '{' -> obj()
                '[' -> arr()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> { require(c == '-' || c in '0'..'9'); number() }
            }
        }

        fun obj(): Map<String, Any?> {
            // The opening brace was already checked by value through peek, so pos++ only steps
            // over it.
            pos++; val map = LinkedHashMap<String, Any?>()
            space()
            if (peek() == '}') { pos++; return map }
            while (true) {
                space(); val key = string(); space(); expect(':')
                // A repeated key fails require before it can replace the first value.
                require(!map.containsKey(key)); map[key] = value()
                space()
                if (peek() == ',') pos++ else { expect('}'); return map }
            }
        }

        fun arr(): List<Any?> {
            pos++; val list = ArrayList<Any?>()
            space()
            if (peek() == ']') { pos++; return list }
            while (true) {
                list.add(value()); space()
                if (peek() == ',') pos++ else { expect(']'); return list }
            }
        }

        /**
         * The whole literal must match, so tru fails here, while truex passes this check and fails
         * later at the following separator check.
         */
        fun word(w: String, v: Any?): Any? { require(s.startsWith(w, pos)); pos += w.length; return v }

        fun number(): Any {
            // matchAt anchors the pattern at pos; for 01 it matches only 0, and the 1 left over
            // then fails the separator check.
            val m = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?").matchAt(s, pos) ?: throw IllegalArgumentException("NUMBER")
            pos += m.value.length
            // A number without fraction or exponent becomes a Long (12 gives 12L), otherwise a
            // Double (1e2 gives 100.0); a value beyond Long's range throws NumberFormatException,
            // which is an IllegalArgumentException.
            return if (m.groupValues[2].isEmpty() && m.groupValues[3].isEmpty()) m.value.toLong() else m.value.toDouble()
        }

        fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                val c = peek(); pos++
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> {
                        val e = peek(); pos++
                        when (e) {
                            '"', '\\', '/' -> out.append(e)
                            'b' -> out.append('\b'); 'f' -> out.append('\u000C')
                            'n' -> out.append('\n'); 'r' -> out.append('\r'); 't' -> out.append('\t')
                            'u' -> { out.append(s.substring(pos, pos + 4).toInt(16).toChar()); pos += 4 }
                            else -> throw IllegalArgumentException("ESCAPE")
                        }
                    }
                    // Raw control characters inside a string are refused, so a newline must come
                    // as an escape.
                    c < ' ' -> throw IllegalArgumentException("CONTROL")
                    else -> out.append(c)
                }
            }
        }
    }
}
