/*
 * Lists the screens the app can show. Screens that need data carry it, such as the TVs found to
 * choose from or the final result.
 */
package com.velvavex.instaladorlg

sealed class Pantalla {
    object Inicio : Pantalla()
    object Cuenta : Pantalla()
    object Buscando : Pantalla()
    object NoEncontrada : Pantalla()
    object Web : Pantalla()
    data class Elegir(val teles: List<Tele>) : Pantalla()
    data class Preparar(val tele: Tele?) : Pantalla()
    data class Instalando(val tele: Tele, val limpio: Boolean = false) : Pantalla()
    data class Frase(val tele: Tele) : Pantalla()
    /**
     * tele and both flags are optional, so a result can be shown with no TV.
     */
    data class Final(val ok: Boolean, val mensaje: String, val tele: Tele? = null,
                     val sugerirLimpio: Boolean = false, val limpiada: Boolean = false) : Pantalla()
}
