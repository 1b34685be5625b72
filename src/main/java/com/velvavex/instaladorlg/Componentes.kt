/*
 * The app's colours and theme, and the small pieces its screens are built from: titles,
 * paragraphs, checklist lines, buttons, guide steps, the progress bar, the code bar and the manual
 * search by IP. Text between ** and ** is drawn bold.
 */
package com.velvavex.instaladorlg

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Negro = Color(0xFF0E0E10)
val Oro = Color(0xFFD4AF37)
val OroTinta = Color(0xFF2B2100)
val Hueso = Color(0xFFF3EFE4)
val Tarjeta = Color(0xFF1D1D22)
val Humo = Color(0xFFB5B1A8)
val Carmin = Color(0xFFE5484D)
val Linea = Color(0xFF4B4840)

/** Tema oscuro con acento dorado; el contenido va sobre una superficie Negro de pantalla completa. */
@Composable
fun AlfaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Oro, onPrimary = OroTinta, secondary = Oro, background = Negro,
            onBackground = Hueso, surface = Tarjeta, onSurface = Hueso, surfaceVariant = Tarjeta,
            onSurfaceVariant = Humo, error = Carmin, outline = Linea,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Negro, content = content)
    }
}

// Lo que va entre ** y ** sale en negritas.
private fun negritas(texto: String) = buildAnnotatedString {
    texto.split("**").forEachIndexed { i, parte ->
        if (i % 2 == 1) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(parte) } else append(parte)
    }
}

@Composable
fun Subtitulo(texto: String) =
    Text(negritas(texto), color = Oro, fontSize = 21.sp, fontWeight = FontWeight.Bold)

@Composable
fun Parrafo(texto: String) = Text(negritas(texto), color = Hueso, fontSize = 16.sp)

/** Una línea de una lista de requisitos, con su palomita. */
@Composable
fun Requisito(texto: String) {
    Row(Modifier.padding(vertical = 5.dp)) {
        Text("✓  ", color = Oro, fontWeight = FontWeight.Bold)
        Parrafo(texto)
    }
}

/** Botón a todo lo ancho; tag es su etiqueta de prueba. */
@Composable
fun Boton(texto: String, tag: String, accion: () -> Unit, enabled: Boolean = true) {
    Button(accion, Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag(tag), enabled = enabled) {
        Text(texto)
    }
}

/** El botón principal de una pantalla, más alto. */
@Composable
fun BotonGrande(texto: String, enabled: Boolean = true, accion: () -> Unit) {
    Button(accion, Modifier.fillMaxWidth().height(58.dp), enabled = enabled) {
        Text(texto, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** Un paso numerado de una guía, con su imagen. */
@Composable
fun PasoGuia(numero: String, texto: String, imagen: Int) {
    Column(Modifier.fillMaxWidth().padding(bottom = 18.dp)) {
        Row {
            Text("$numero.  ", color = Oro, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Parrafo(texto)
        }
        Spacer(Modifier.height(8.dp))
        Image(painterResource(imagen), null, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
    }
}

/** Barra de avance (porcentaje de 0 a 1) con su leyenda debajo. */
@Composable
fun BarraProgreso(porcentaje: Float, etiqueta: String) {
    Column(Modifier.fillMaxWidth()) {
        LinearProgressIndicator({ porcentaje }, Modifier.fillMaxWidth().height(8.dp), color = Oro, trackColor = Linea)
        Spacer(Modifier.height(8.dp))
        Text(etiqueta, color = Humo, fontSize = 14.sp)
    }
}

/** Un código de [casillas] casillas con las primeras [llenas] escritas, y el botón para seguir. */
@Composable
fun BarraCodigo(casillas: Int, llenas: Int, accion: () -> Unit, enabled: Boolean) {
    Text((1..casillas).joinToString(" ") { if (it <= llenas) "●" else "○" }, color = Oro, fontSize = 26.sp)
    Boton("Continuar", "codigo", accion, enabled)
}

/**
 * Búsqueda a mano: un campo que empieza con la red del celular para completar la IP de la TV, un
 * botón que conecta solo con una IPv4 completa, y las IP recientes y guardadas, cada una para
 * conectar o borrar.
 */
@Composable
fun BuscadorRed(
    sugerida: String,
    recientes: List<String>,
    guardadas: List<String>,
    onConectar: (String) -> Unit,
    onBorrarReciente: (String) -> Unit,
    onBorrarGuardada: (String) -> Unit,
) {
    var ip by remember(sugerida) { mutableStateOf(sugerida) }
    Subtitulo("O escribe la IP de tu TV")
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = ip,
        onValueChange = { ip = it.trim() },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("IP de la TV") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
    val partes = ip.split('.')
    val completa = partes.size == 4 && partes.all { it.length in 1..3 && it.all(Char::isDigit) && it.toInt() <= 255 }
    Boton("Conectar", "conectar", { onConectar(ip) }, enabled = completa)
    ListaIps("Recientes", recientes, onConectar, onBorrarReciente)
    ListaIps("Guardada", guardadas, onConectar, onBorrarGuardada)
}

@Composable
private fun ListaIps(titulo: String, ips: List<String>, conectar: (String) -> Unit, borrar: (String) -> Unit) {
    if (ips.isEmpty()) return
    Text(titulo, color = Humo, modifier = Modifier.padding(top = 10.dp))
    for (ip in ips) Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton({ conectar(ip) }, Modifier.weight(1f)) { Text(ip, fontSize = 17.sp) }
        TextButton({ borrar(ip) }, Modifier.testTag("borrar $ip")) { Text("Borrar", color = Carmin) }
    }
}
