/*
 * Lays out a four-step guide for creating an LG account, each step with text and an image. A
 * button at the end runs the supplied callback.
 */
package com.velvavex.instaladorlg

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Muestra los 4 pasos para crear la cuenta, cada uno con su imagen. */
@Composable
fun PantallaCuentaPasos(abrirWeb: () -> Unit) {
    Subtitulo("Si vas a crearla")
    Spacer(Modifier.height(14.dp))
    PasoGuia("1", "Toca **SIGN IN** arriba a la derecha y luego **Sign Up**. Palomea todo y dale **Agree**.", R.drawable.paso_terminos)
    PasoGuia("2", "Llena el formulario. Usa un **correo distinto** al de la cuenta de LG que ya tiene la TV.", R.drawable.paso_formulario)
    PasoGuia("3", "Te llega un código al correo: escríbelo y continúa.", R.drawable.paso_codigo)
    PasoGuia("4", "Elige un apodo de 6 a 12 letras, dale **Check Availability** y guarda.", R.drawable.paso_apodo)
    // The button only calls abrirWeb, so the caller decides what opening the page means.
    BotonGrande("Abrir la página de LG") { abrirWeb() }
}
