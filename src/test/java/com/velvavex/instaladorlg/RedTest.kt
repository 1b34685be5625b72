/*
 * Plain JVM test without Robolectric of Red's parsing of install replies and of its error
 * explanations.
 */
package com.velvavex.instaladorlg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RedTest {
    @Test
    fun leeLasRespuestasDelInstaladorYExplicaLosErrores() {
        val instalada = listOf("\"state\":\"installed\"", "\"statusValue\":30")
        // Spaces around the colon in the reply still match the expected pair.
        assertTrue(Red.dice("{\"state\" : \"installing\"}", "\"state\":\"installing\""))
        assertTrue(Red.diceAlguna("{\"statusValue\": 30}", instalada))
        // statusValue 22 is not in the accepted list, so this reply does not count as installed.
        assertFalse(Red.diceAlguna("{\"state\":\"installing\",\"statusValue\":22}", instalada))

        assertTrue(Red.fracaso("{\"details\":{\"state\":\"install failed\"}}"))
        assertTrue(Red.fracaso("{\"returnValue\": false}"))
        assertFalse(Red.fracaso("{\"returnValue\":false,\"errorText\":\"Disconnected\"}"))
        assertFalse(Red.fracaso("{\"returnValue\":true,\"state\":\"installing\"}"))

        // Two JSON objects are joined in one reply; the reason comes from the failed one.
        assertEquals("Disk full", Red.motivoDeLuna("{\"state\":\"installing\"}{\"state\":\"failed\",\"reason\":\"Disk full\"}"))
        assertEquals("Bad id", Red.motivoDeLuna("{\"errorText\":\"Bad id\",\"state\":\"failed\"}"))
        // An errorText of "No Error" is skipped in favour of the failing state; an installed state
        // gives null.
        assertEquals("install failed", Red.motivoDeLuna("{\"errorText\":\"No Error\",\"state\":\"install failed\"}"))
        assertNull(Red.motivoDeLuna("{\"errorText\":\"No Error\",\"state\":\"installed\"}"))

        // Each raw message must map to a text containing its phrase; an unknown one is passed
        // through after "Algo salió mal: ".
        for ((error, explicacion) in mapOf(
            "Auth fail for methods 'publickey'" to "Esa passphrase",
            "keyserver 404" to "no está entregando la llave",
            "Connect timed out" to "no contestó",
            "Connection refused" to "rechazó la conexión",
            "No space left on device" to "no tiene espacio",
            "Algorithm negotiation fail" to "cifrado",
            "otro" to "Algo salió mal: otro",
        )) assertTrue(error, Red.explicar(Exception(error)).contains(explicacion))
    }
}
