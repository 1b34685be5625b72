/*
 * Exercises the Cuenta screen reached from Empezar with no saved account. An address without '@'
 * keeps Guardar y seguir disabled and stores nothing; a proper one saves correo and clave and
 * leaves that screen. The second test checks that the LG page button shows a WebView loaded with
 * developer.lge.com.
 */
package com.velvavex.instaladorlg

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CuentaTest {
    @Test
    fun guardaLaCuentaSoloConUnCorreo() {
        val ui = Ui()
        ui.tocar("Empezar")
        ui.escribir("Tu correo de LG", "ana.correo.mx")
        ui.escribir("Tu contraseña de LG", "secreta1")
        assertFalse(ui.habilitado("Guardar y seguir"))
        assertNull(ui.memoria.correo)

        ui.escribir("Tu correo de LG", "ana@correo.mx")
        ui.tocar("Guardar y seguir")
        assertEquals("ana@correo.mx", ui.memoria.correo)
        assertEquals("secreta1", ui.memoria.clave)
        assertFalse(ui.hay("Guardar y seguir"))
        // No Falsos run in this test, so the search started by saving always ends on NoEncontrada.
        ui.esperarTexto("No encontré tu TV")   // the search it led to is over
    }

    @Test
    fun abreLaPaginaDeLg() {
        val ui = Ui()
        ui.tocar("Empezar")
        ui.tocar("Abrir la página de LG")
        val web = ui.vista(tipo = WebView::class.java)!!
        assertEquals("https://developer.lge.com/", shadowOf(web).lastLoadedUrl)
    }
}
