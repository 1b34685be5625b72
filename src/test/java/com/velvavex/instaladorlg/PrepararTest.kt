/*
 * Covers what happens after choosing a TV found by the search. A TV without developer mode gets
 * the Preparar guide, which shows the saved account and copies the email. It also refuses to go on
 * until the TV answers. A TV whose key server is off makes Frase fail without saving the key or
 * the passphrase.
 */
package com.velvavex.instaladorlg

import android.content.ClipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Falsos

@RunWith(RobolectricTestRunner::class)
class PrepararTest {
    private lateinit var falsos: Falsos

    @After
    fun parar() = falsos.parar()

    /** Finds the TV and chooses it, as a user with a saved account. */
    private fun elegirTv(modoDesarrollador: Boolean): Ui {
        // modoDesarrollador decides whether the found TV counts as ready, and that chooses between
        // Preparar and Frase after the tap.
        falsos = Falsos("10.77.0.1", "[LG] Sala OLED", "1.0.0", modoDesarrollador)
        val ui = Ui { correo = "ana@correo.mx"; clave = "secreta1" }
        ui.tocar("Empezar")
        ui.esperarTexto("LG Sala OLED")
        ui.tocar("LG Sala OLED")
        return ui
    }

    @Test
    fun guiaHastaQueLaTvContesta() {
        val ui = elegirTv(modoDesarrollador = false)
        // The password is shown in plain text on Preparar so it can be typed on the TV.
        assertTrue(ui.hay("secreta1"))
        ui.tocar("copiar")
        val portapapeles = ui.actividad.getSystemService(ClipboardManager::class.java)
        assertEquals("ana@correo.mx", portapapeles!!.primaryClip!!.getItemAt(0).text.toString())

        ui.tocar("Ya lo hice, continuar")
        // While the TV still does not answer, the warning appears and the screen stays on the
        // guide.
        ui.esperarTexto("La TV todavía no contesta")
        assertTrue(ui.hay("Activa el Modo desarrollador"))

        falsos.tele.modoDesarrollador(true)
        ui.tocar("Ya lo hice, continuar")
        ui.esperarTexto("Escribe la passphrase")
    }

    @Test
    fun sinKeyServerNoGuardaLlave() {
        val ui = elegirTv(modoDesarrollador = true)
        // The TV is ready but its key server is off, so bajarLlave fails before anything is
        // written to Memoria.
        falsos.tele.keyServer = false
        ui.escribir("Passphrase", falsos.tele.frase)
        ui.tocar("Continuar")
        ui.esperarTexto("La TV no está entregando la llave")
        assertNull(ui.memoria.llave)
        assertNull(ui.memoria.passphrase)
    }
}
