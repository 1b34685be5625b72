/*
 * Binds two text fields to caller-owned states for the LG email and password. Because the states
 * live outside this composable, typed values survive recomposition and can be prefilled. A button,
 * gated by a minimal check, stores both values in Memoria and then calls listo.
 */
package com.velvavex.instaladorlg

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Pide que guardes el correo y la contraseña en el celular (se usan en la TV). */
@Composable
fun PantallaCuentaGuardar(
    correo: MutableState<String>,
    clave: MutableState<String>,
    memoria: Memoria,
    listo: () -> Unit,
) {
    Subtitulo("Guarda tu cuenta aquí")
    Spacer(Modifier.height(6.dp))
    Parrafo("Te la guardo en este celular para que no la pierdas y para mostrártela en grande cuando la tengas que teclear en la TV.")
    Spacer(Modifier.height(14.dp))
    OutlinedTextField(
        value = correo.value,
        onValueChange = { correo.value = it.trim() },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Tu correo de LG") },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, keyboardType = KeyboardType.Email),
        singleLine = true,
    )
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(
        value = clave.value,
        onValueChange = { clave.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Tu contraseña de LG") },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None),
        singleLine = true,
    )
    Spacer(Modifier.height(16.dp))
    BotonGrande(
        "Guardar y seguir",
        correo.value.contains('@') && clave.value.length >= 4
    ) {
        // Both values are written before listo runs, so whatever follows can read them from
        // memoria.
        memoria.correo = correo.value
        memoria.clave = clave.value
        listo()
    }
}
