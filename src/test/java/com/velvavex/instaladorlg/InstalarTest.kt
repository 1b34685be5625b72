/*
 * Runs full installs through the UI against Falsos and reads the result from the TV's file tree.
 * The first test installs 1.0.0 and checks what Memoria keeps. It then updates to 1.1.0 from
 * Inicio and finally changes TV, which clears the TV fields but keeps the account. The second test
 * checks the messages shown for a wrong passphrase and for a package the TV rejects.
 */
package com.velvavex.instaladorlg

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Falsos

@RunWith(RobolectricTestRunner::class)
class InstalarTest {
    private val falsos = Falsos("10.77.0.1", "[LG] Sala OLED", "1.0.0")
    private val tele = falsos.tele

    @After
    fun parar() = falsos.parar()

    /**
     * Reads a file of the installed app from the TV's file tree by a path relative to the app
     * folder.
     */
    private fun enLaApp(ruta: String) = tele.archivo("media/developer/apps/usr/palm/applications/com.velvavex.lite/$ruta").readText()

    /**
     * Extracts the version by slicing text, so {"version":"1.1.0"} gives 1.1.0; it depends on
     * there being no space after the colon.
     */
    private fun versionEnTv() = enLaApp("appinfo.json").substringAfter("\"version\":\"").substringBefore('"')

    @Test
    fun instalaActualizaYCambiaDeTv() {
        val ui = Ui { correo = "ana@correo.mx"; clave = "secreta1" }
        ui.tocar("Empezar")
        ui.esperarTexto("LG Sala OLED")
        ui.tocar("LG Sala OLED")
        ui.escribir("Passphrase", tele.frase)
        ui.tocar("Continuar")
        // The install gets 120 seconds instead of the default 60 that esperar allows.
        ui.esperarTexto("¡Listo!", 120)
        assertEquals(tele.frase, ui.memoria.passphrase)
        assertEquals("10.77.0.1", ui.memoria.ip)
        assertTrue(ui.memoria.llave!!.contains("PRIVATE KEY"))
        assertEquals("1.0.0", versionEnTv())
        assertTrue(enLaApp("js/devsesion.js").contains(tele.testigo))
        assertEquals(tele.testigo, ui.memoria.testigo)

        // The newer package is served before returning to Inicio, so the following update installs
        // 1.1.0.
        falsos.descargas.servir("1.1.0")
        ui.tocar("Volver al inicio")
        ui.esperarTexto("le quedan 2 días")
        ui.tocar("actualizar")
        ui.esperarTexto("¡Listo!", 120)
        assertEquals("1.1.0", versionEnTv())

        ui.tocar("Volver al inicio")
        ui.tocar("cambiar")
        with(ui.memoria) {
            assertEquals(listOf(null, null, null, null), listOf(llave, passphrase, ip, testigo))
            assertEquals("ana@correo.mx", correo)
            assertEquals("secreta1", clave)
        }
        ui.esperarTexto("Elige tu TV")   // the search it led to is over
    }

    @Test
    fun explicaLoQueFalla() {
        // The key is fetched directly, so the Ui starts with ip, llave and passphrase already
        // saved and taps actualizar on Inicio without going through the search.
        val llaveTv = runBlocking { Red.bajarLlave(tele.ip) }
        val ui = Ui { correo = "ana@correo.mx"; ip = tele.ip; llave = llaveTv; passphrase = "ZZZZZZ" }
        ui.tocar("actualizar")
        ui.esperarTexto("Esa passphrase no la acepta la TV")

        ui.memoria.passphrase = tele.frase
        // The passphrase is corrected first, so this time the failure comes from the install step
        // and not from logging in.
        falsos.descargas.ipk = ByteArray(60_000)
        ui.tocar("Intentar de nuevo")
        ui.esperarTexto("La TV rechazó la instalación: Invalid ipk", 120)
    }
}
