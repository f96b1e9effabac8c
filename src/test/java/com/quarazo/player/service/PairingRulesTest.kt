/*
 * Checks pairing-code grouping, the wording of failures and from which failure it shows, and the
 * model and OS strings sent in reports.
 */
package com.quarazo.player.service

import com.quarazo.player.net.formatModel
import com.quarazo.player.net.formatOsVersion
import com.quarazo.player.net.groupPairingCode
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingRulesTest {
    @Test
    fun pairingCodesOfEvenDigitsSplitInHalf() {
        // Only all-digit codes of even length from four up are split at the middle; two digits, an
        // odd length or any letter leave the code as it is.
        assertEquals("123 456", groupPairingCode("123456"))
        assertEquals("12 34", groupPairingCode("1234"))
        assertEquals("12", groupPairingCode("12"))
        assertEquals("12345", groupPairingCode("12345"))
        assertEquals("12a456", groupPairingCode("12a456"))
    }

    @Test
    fun diagnosticsDescribeTheFailureAndShowFromTheThird() {
        // Known network exceptions get fixed wording, with "unknown host" when the host exception
        // has no message; another IOException shows its own message, and an exception with none
        // shows its class name.
        assertEquals("Server name not found: api.example", PairingDiagnostics.describe(UnknownHostException("api.example")))
        assertEquals("Server name not found: unknown host", PairingDiagnostics.describe(UnknownHostException()))
        assertEquals("Connection timed out", PairingDiagnostics.describe(SocketTimeoutException("x")))
        assertEquals("Cannot connect to the server", PairingDiagnostics.describe(ConnectException("x")))
        assertEquals("Unexpected response from the server", PairingDiagnostics.describe(SerializationException("x")))
        assertEquals("createPairing HTTP 500", PairingDiagnostics.describe(IOException("createPairing HTTP 500")))
        assertEquals("IllegalStateException", PairingDiagnostics.describe(IllegalStateException()))
        // Diagnostics appear from a count of 3.
        assertFalse(PairingDiagnostics.visible(2))
        assertTrue(PairingDiagnostics.visible(3))
    }

    @Test
    fun deviceInfoIsFormattedForReports() {
        assertEquals("Sony BRAVIA 4K", formatModel("Sony", "BRAVIA 4K"))
        // An empty manufacturer is left out, with no leading space.
        assertEquals("BRAVIA", formatModel("", "BRAVIA"))
        assertEquals("Android 14 (API 34)", formatOsVersion("14", 34))
    }
}
