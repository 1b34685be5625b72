/*
 * Result of an operation: success with optional detail, or an error message.
 */
package com.velvavex.instaladorlg

sealed class Salida {
    data class Ok(val detalle: String = "", val limpiada: Boolean = false) : Salida()
    data class Error(val mensaje: String, val sugerirLimpio: Boolean = false) : Salida()
}
