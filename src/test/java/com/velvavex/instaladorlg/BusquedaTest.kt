/*
 * Drives the TV search through the UI against Falsos started at 10.77.0.1. The first test finds a
 * ready TV and reaches the passphrase. The second covers a failed search, connecting by IP by
 * hand, and the recent and saved IP lists on NoEncontrada.
 */
package com.velvavex.instaladorlg

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Falsos

/** The search runs in the test JVM's network namespace: the phone at 10.77.0.2/24, the TV at 10.77.0.1. */
@RunWith(RobolectricTestRunner::class)
class BusquedaTest {
    /**
     * Nullable because the TV is only started partway through sinTvSeBuscaAMano, or not at all if
     * the test fails first.
     */
    private var falsos: Falsos? = null

    @After
    fun parar() { falsos?.parar() }

    private fun encenderTv() { falsos = Falsos("10.77.0.1", "[LG] Sala OLED", "1.0.0") }

    @Test
    fun encuentraLaTvYLaElige() {
        encenderTv()
        val ui = Ui { correo = "ana@correo.mx" }
        ui.tocar("Empezar")
        ui.esperarTexto("LG Sala OLED")
        assertTrue(ui.hay("Lista para instalar"))
        ui.tocar("LG Sala OLED")
        assertTrue(ui.hay("Escribe la passphrase"))
    }

    @Test
    fun sinTvSeBuscaAMano() {
        val ui = Ui { correo = "ana@correo.mx"; ip = "10.77.0.7"; llave = "k"; passphrase = "ABC123" }
        ui.tocar("Empezar")
        ui.esperarTexto("No encontré tu TV")
        ui.escribir("IP de la TV", "10.77.0.")
        // "10.77.0." splits into four parts with an empty last one, so the IP is incomplete and
        // Conectar stays disabled.
        assertFalse(ui.habilitado("conectar"))

        // The TV is started only after the search has failed, so the only way to reach it is the
        // manual connect.
        encenderTv()
        ui.escribir("IP de la TV", "10.77.0.1")
        ui.tocar("conectar")
        ui.esperarTexto("Escribe la passphrase")

        // Back at NoEncontrada, while the app runs, the address is among the recent ones.
        falsos!!.parar()
        falsos = null
        // From Frase, Back goes to Inicio, and a new search with no TV running leads back to
        // NoEncontrada.
        ui.actividad.onBackPressedDispatcher.onBackPressed()
        ui.esperar()
        ui.tocar("Empezar")
        ui.esperarTexto("No encontré tu TV")
        assertTrue(ui.hay("borrar 10.77.0.1"))
        ui.tocar("borrar 10.77.0.7")
        assertNull(ui.memoria.ip)
        assertNull(ui.memoria.llave)
        assertFalse(ui.hay("borrar 10.77.0.7"))
    }
}
