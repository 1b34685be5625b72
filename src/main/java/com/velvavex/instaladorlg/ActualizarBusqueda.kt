/*
 * Acts as a two-argument callback that writes a status text and a percentage into two Compose
 * states.
 */
package com.velvavex.instaladorlg

import androidx.compose.runtime.MutableState

/** Actualiza el texto y el porcentaje que muestra la pantalla de búsqueda. */
class ActualizarBusqueda(
    private val texto: MutableState<String>,
    private val pct: MutableState<Int>,
) : (String, Int) -> Unit {
    override fun invoke(t: String, i: Int) {
        texto.value = t
        // The percentage is stored as given, with no clamping to a range.
        pct.value = i
    }
}
