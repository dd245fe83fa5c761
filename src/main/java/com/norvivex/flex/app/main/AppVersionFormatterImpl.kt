package com.norvivex.flex.app.main

class AppVersionFormatterImpl {
    /**
     * Turns a dotted version into a digit string: each part keeps its leading digits
     * and is left-padded with zeros to [MAX_PART_DIGITS] characters.
     */
    fun formatVersionCode(version: String): String {
        // Undotted input is returned as is, non-digits included.
        if (!version.contains(".")) return version
        val parts: List<String> = version.split(".")
        val result = StringBuilder()
        // Uses at most four parts: "1.2.3.4.5" gives "001002003004".
        val upper = (parts.size - 1).coerceAtMost(MAX_USED_PARTS)
        for (i in 0..upper) {
            // Longer digit runs are kept whole, so part widths can vary; "2b" gives "002".
            result.append(takeOnlyDigit(parts[i]).padStart(MAX_PART_DIGITS, '0'))
        }
        return result.toString()
    }

    private fun takeOnlyDigit(input: String): String {
        val sb = StringBuilder()
        for (i in input.indices) {
            val ch = input[i]
            if (!Character.isDigit(ch)) break
            sb.append(ch)
        }
        return sb.toString()
    }

    companion object {
        private const val MAX_USED_PARTS = 3

        private const val MAX_PART_DIGITS = 3
    }
}
