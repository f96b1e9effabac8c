/*
 * Splits an even-length, all-digit code of four or more characters into two halves joined by a
 * space.
 */
package com.quarazo.player.net

fun groupPairingCode(code: String): String =
    if (code.length >= 4 && code.length % 2 == 0 && code.all { it.isDigit() }) {
        // For example, "123456" gives half 3 and becomes "123 456".
        val half = code.length / 2
        "${code.substring(0, half)} ${code.substring(half)}"
    } else {
        // Odd-length, shorter or non-digit codes are returned unchanged.
        code
    }
