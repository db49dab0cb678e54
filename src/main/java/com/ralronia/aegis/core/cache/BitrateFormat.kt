package com.ralronia.aegis.core.cache

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.abs

object BitrateFormat {
    /**
     * Rounds the number to given number of significant digits and preserves trailing zeros based on specified
     * [newSignificant].
     */
    fun Double.roundSignificant(newSignificant: Int): Double {
        // A non-positive digit count leaves the value untouched.
        if (newSignificant <= 0) return this
        if (this == 0.0) return if (newSignificant == 1) {
            "0.0".toDouble()
        } else {
            "0.${"0".repeat(newSignificant - 1)}".toDouble()
        }
        // using BigDecimal for accuracy
        val rounded = BigDecimal(this.toString())
            .round(MathContext(newSignificant, RoundingMode.HALF_UP))
            .toPlainString()
        val negative = rounded.startsWith("-")
        val r = if (negative) rounded.substring(1) else rounded
        val numDigits = r.replace(".", "").length
        var preZeros = newSignificant - numDigits
        val roundedPreservingZeros = if (preZeros > 0) {
            val resultStr =
                if (r.contains(".")) r else "$r."
            "$resultStr${"0".repeat(preZeros)}"
        } else r
        return (if (negative) "-$roundedPreservingZeros" else roundedPreservingZeros).toDouble()
    }

    /**
     * @return String representation of specified number - integer value without decimal or decimal with one decimal
     * place
     */
    fun formatDecimal(d: Double): String {
        // Whole numbers print without a decimal point, for example 5.0 becomes "5". Other values
        // print with one decimal using the US locale, so the separator is always ".".
        return if (d % 1 == 0.0) {
            String.format(Locale.US, "%d", d.toInt())
        } else {
            String.format(Locale.US, "%.1f", d)
        }
    }

    /**
     * @return number of digits of the number, without sign, decimal point and trailing zeros
     */
    fun countSignificantDigits(d: Double): Int {
        if (d == 0.0) return 0
        val rounded =
            BigDecimal(abs(d).toString())
                .stripTrailingZeros()
                .toPlainString()
        // Leading zeros of values below 1 are counted as well. For example, 0.05 gives "005",
        // which counts as 3.
        return rounded.replace(".", "").length
    }
}
