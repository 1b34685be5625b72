/*
 * Acts as a no-argument callback that copies the saved email from Memoria into the Compose
 * clipboard.
 */
package com.velvavex.instaladorlg

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/** Copia el correo guardado al portapapeles. */
class CopiarCorreo(
    private val portapapeles: ClipboardManager,
    private val memoria: Memoria,
) : () -> Unit {
    override fun invoke() {
        // A null email copies an empty string.
        portapapeles.setText(AnnotatedString(memoria.correo ?: ""))
    }
}
