/*
 * The app's screen flow. App keeps the current Pantalla and draws its screen; each screen runs its
 * part of the job through Red (search, key, install) and moves on to the next Pantalla. System
 * Back returns to Inicio, and from the LG page to Cuenta.
 */
package com.velvavex.instaladorlg

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch

/** La app: la pantalla actual y a dónde lleva cada una. Una sola Memoria para todas. */
@Composable
fun App() {
    // Used only to build Memoria.
    val ctx = LocalContext.current
    // Built once while App stays composed, so what Frase writes (llave, passphrase, ip) is what
    // Instalando and Inicio read later.
    val memoria = remember { Memoria(ctx) }
    // The whole flow is this one value: each screen calls ir, App recomposes, and the when below
    // draws the new screen. A fresh composition starts at Inicio.
    var pantalla by remember { mutableStateOf<Pantalla>(Pantalla.Inicio) }
    val ir: (Pantalla) -> Unit = { pantalla = it }
    // Seeded once from Memoria, with null becoming "". Because they live in App, text typed on
    // Cuenta survives a trip to the LG page and back.
    val correo = remember { mutableStateOf(memoria.correo ?: "") }
    val clave = remember { mutableStateOf(memoria.clave ?: "") }
    // This is snapshot state, so NoEncontrada redraws when an IP is added or deleted. It is never
    // written to Memoria.
    val recientes = remember { mutableStateListOf<String>() }   // IPs usadas mientras corre la app
    // Una tele lista pide la passphrase; una que no, se prepara primero.
    val elegir: (Tele) -> Unit = { ir(if (it.lista) Pantalla.Frase(it) else Pantalla.Preparar(it)) }
    // Disabled on Inicio, so there Back falls to the activity. Leaving Buscando or Instalando this
    // way drops their Avance, and its LaunchedEffect is cancelled before it can navigate.
    BackHandler(pantalla != Pantalla.Inicio) {
        ir(if (pantalla == Pantalla.Web) Pantalla.Cuenta else Pantalla.Inicio)
    }

    // p is a plain val so the is-branches can smart cast; a delegated var cannot be.
    when (val p = pantalla) {
        Pantalla.Inicio -> Inicio(memoria, ir)
        // Saving the account continues to the search; the steps below lead to the LG page instead.
        Pantalla.Cuenta -> Columna {
            PantallaCuentaGuardar(correo, clave, memoria) { ir(Pantalla.Buscando) }
            Spacer(Modifier.height(32.dp))
            PantallaCuentaPasos { ir(Pantalla.Web) }
        }
        // The factory runs only when the view is created, so the page loads once per visit to Web
        // and is rebuilt after Back to Cuenta.
        Pantalla.Web -> AndroidView({
            WebView(it).apply {
                settings.javaScriptEnabled = true
                webViewClient = WebViewClient()   // los enlaces se abren aquí mismo
                loadUrl("https://developer.lge.com/")
            }
        }, Modifier.fillMaxSize())
        // An empty result goes to NoEncontrada. Otherwise every TV found, ready or not, is listed
        // for the user to choose.
        Pantalla.Buscando -> Avance("Buscando tu TV en el WiFi", p, ir) { avance ->
            val teles = Red.buscar(avance)
            if (teles.isEmpty()) Pantalla.NoEncontrada else Pantalla.Elegir(teles)
        }
        Pantalla.NoEncontrada -> NoEncontrada(memoria, recientes, elegir, ir)
        is Pantalla.Elegir -> Columna {
            Subtitulo("Elige tu TV")
            // ElegirTele(elegir, t) fills the onClick slot of the clickable Card.
            for (t in p.teles) Card(ElegirTele(elegir, t), Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Column(Modifier.padding(16.dp)) {
                    Text(t.nombre, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(t.ip, color = Humo)
                    Text(if (t.lista) "Lista para instalar" else "Falta activar el Modo desarrollador",
                         color = if (t.lista) Oro else Humo)
                }
            }
        }
        is Pantalla.Preparar -> Preparar(p.tele, memoria, ir)
        is Pantalla.Frase -> Frase(p.tele, memoria, ir)
        is Pantalla.Instalando -> Avance("Instalando ALFA TV", p, ir) { avance ->
            when (val r = Red.instalar(memoria.ip ?: "", memoria.llave ?: "", memoria.passphrase ?: "", p.limpio, avance)) {
                is Salida.Ok -> {
                    // A blank detalle keeps the previous testigo, so Inicio can still query the
                    // session after an update.
                    if (r.detalle.isNotBlank()) memoria.testigo = r.detalle
                    Pantalla.Final(true, "¡Listo! ALFA TV quedó instalada en tu TV.", p.tele, limpiada = r.limpiada)
                }
                is Salida.Error -> Pantalla.Final(false, r.mensaje, p.tele, sugerirLimpio = r.sugerirLimpio)
            }
        }
        is Pantalla.Final -> Final(p, ir)
    }
}

/**
 * Padding is applied inside verticalScroll, so it scrolls with the content instead of staying
 * fixed at the edges.
 */
@Composable
private fun Columna(contenido: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp), content = contenido)

/** Corre el trabajo una vez, muestra su avance y pasa a la pantalla que devuelve. */
@Composable
private fun Avance(titulo: String, clave: Pantalla, ir: (Pantalla) -> Unit,
                   trabajo: suspend (ActualizarBusqueda) -> Pantalla) {
    // Keyed on clave, so a different Pantalla value starts again from empty text and 0.
    val texto = remember(clave) { mutableStateOf("") }
    val pct = remember(clave) { mutableStateOf(0) }
    // The work runs once per key and its returned Pantalla is the next screen. If the screen
    // changes first, the coroutine is cancelled and ir is not called.
    LaunchedEffect(clave) { ir(trabajo(ActualizarBusqueda(texto, pct))) }
    Columna {
        Subtitulo(titulo)
        Spacer(Modifier.height(20.dp))
        // pct is a whole percent, so 45 becomes 0.45 of the bar.
        BarraProgreso(pct.value / 100f, texto.value)
    }
}

/** Primera pantalla: la marca, lo que hace falta y Empezar; con la app ya instalada, su TV. */
@Composable
fun Inicio(memoria: Memoria? = null, ir: (Pantalla) -> Unit = {}) = Columna {
    Image(painterResource(R.drawable.alfa_marca), null, Modifier.fillMaxWidth())
    Spacer(Modifier.height(24.dp))
    ComposableSingletonsMainActivityKt.antesDeEmpezar()
    Spacer(Modifier.height(20.dp))
    Boton("Empezar", "comenzar", {
        // With no Memoria (the default null), tieneCuenta cannot be true, so Empezar leads to
        // Cuenta.
        ir(if (memoria?.tieneCuenta == true) Pantalla.Buscando else Pantalla.Cuenta)
    })
    // Memoria is smart cast to non-null inside this block, because yaInstalo == true rules out
    // null.
    if (memoria?.yaInstalo == true) {
        val ip = memoria.ip ?: ""
        val testigo = memoria.testigo
        var sesion by remember { mutableStateOf<Red.Sesion?>(null) }
        // The session is queried only when a testigo is stored, once per value. Until it answers,
        // sesion stays null and no line about developer mode is shown.
        if (testigo != null) LaunchedEffect(testigo) { sesion = Red.consultarSesion(testigo, false) }
        Spacer(Modifier.height(20.dp))
        Subtitulo("Tu TV ($ip)")
        sesion?.let { Parrafo("Al Modo desarrollador le quedan **${it.texto}**.") }
        // The Tele is marked ready and built from the saved IP, so the update goes straight to
        // Instalando and skips the passphrase.
        Boton("Actualizar ALFA TV en mi TV", "actualizar", { ir(Pantalla.Instalando(Tele(ip, "TV LG", true))) })
        Boton("Cambiar de TV", "cambiar", {
            // Per InstalarTest this clears llave, passphrase, ip and testigo but keeps correo and
            // clave, so the new search needs no new account.
            memoria.olvidarTv()
            ir(Pantalla.Buscando)
        })
    }
}

@Composable
private fun NoEncontrada(memoria: Memoria, recientes: MutableList<String>, elegir: (Tele) -> Unit,
                         ir: (Pantalla) -> Unit) {
    // Tied to this screen, so a connect check still running is cancelled if the screen goes away.
    val alcance = rememberCoroutineScope()
    // A local copy of the saved IP, so deleting it hides the Guardada row at once.
    var guardada by remember { mutableStateOf(memoria.ip) }
    val sugerida = remember { Red.ipLocal()?.let { it.substringBeforeLast('.') + "." } ?: "" }
    Columna {
        Subtitulo("No encontré tu TV")
        Spacer(Modifier.height(16.dp))
        ComposableSingletonsMainActivityKt.revisaNoEncontrada()
        Spacer(Modifier.height(12.dp))
        Boton("Entendido, probar de nuevo", "reintentar", { ir(Pantalla.Buscando) })
        Spacer(Modifier.height(24.dp))
        // An IP tapped again is not added twice to recientes. The readiness check runs in a
        // coroutine, and its answer picks Frase or Preparar through elegir.
        BuscadorRed(
            sugerida = sugerida,
            recientes = recientes,
            guardadas = listOfNotNull(guardada),
            onConectar = { ip ->
                if (ip !in recientes) recientes.add(ip)
                alcance.launch { elegir(Tele(ip, "TV LG", Red.yaEstaLista(ip))) }
            },
            onBorrarReciente = { recientes.remove(it) },
            onBorrarGuardada = {
                memoria.olvidarTv()
                guardada = null
            },
        )
    }
}

/** La guía del Modo desarrollador en la TV, con la cuenta a la vista para teclearla. */
@Composable
private fun Preparar(tele: Tele?, memoria: Memoria, ir: (Pantalla) -> Unit) {
    val alcance = rememberCoroutineScope()
    var aviso by remember { mutableStateOf<String?>(null) }
    val copiar = CopiarCorreo(LocalClipboardManager.current, memoria)
    Columna {
        Subtitulo("Activa el Modo desarrollador")
        Spacer(Modifier.height(14.dp))
        PasoGuia("1", "En la TV abre **Apps** con el control.", R.drawable.paso_apps)
        PasoGuia("2", "Busca **Developer Mode**.", R.drawable.paso_buscar)
        PasoGuia("3", "Dale **Instalar** y espera a que termine.", R.drawable.paso_instalar)
        PasoGuia("4", "Abre la app **Developer Mode**.", R.drawable.paso_abrir)
        PasoGuia("5", "Toca **SIGN IN** con tu cuenta de LG y activa **Dev Mode Status**.", R.drawable.paso_activar)
        // Correo and clave are shown large so they can be typed on the TV; a null value shows as
        // "".
        Text(memoria.correo ?: "", color = Oro, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(memoria.clave ?: "", color = Oro, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Boton("Copiar el correo", "copiar", copiar)
        Spacer(Modifier.height(14.dp))
        PasoGuia("6", "La TV se **reinicia**. Espera a que vuelva a prender.", R.drawable.paso_reiniciar)
        PasoGuia("7", "Abre otra vez Developer Mode y enciende **Key Server**.", R.drawable.paso_keyserver)
        PasoGuia("8", "Deja a la vista la **Passphrase**: te la voy a pedir.", R.drawable.paso_passphrase)
        // Null until a failed check, so the warning appears only after pressing continue.
        aviso?.let { Text(it, color = Carmin) }
        BotonGrande("Ya lo hice, continuar") {
            // Without a Tele there is no address to check, so the search runs again.
            if (tele == null) ir(Pantalla.Buscando)
            else alcance.launch {
                // The check runs on each press; the screen stays on the guide with the warning
                // until the TV answers.
                if (Red.yaEstaLista(tele.ip)) ir(Pantalla.Frase(tele))
                else aviso = "La TV todavía no contesta. Revisa que Dev Mode Status esté activo y que la TV ya se haya reiniciado."
            }
        }
    }
}

/** Pide la passphrase de la TV, baja su llave y guarda llave, passphrase e IP. */
@Composable
private fun Frase(tele: Tele, memoria: Memoria, ir: (Pantalla) -> Unit) {
    val alcance = rememberCoroutineScope()
    var frase by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Columna {
        Subtitulo("Escribe la passphrase")
        Spacer(Modifier.height(6.dp))
        Parrafo("Son los **6 caracteres** que muestra la app Developer Mode en ${tele.nombre}. Distingue mayúsculas.")
        Spacer(Modifier.height(14.dp))
        // Only spaces at the ends are removed, so a pasted " ABC123 " counts as six characters.
        OutlinedTextField(frase, { frase = it.trim() }, Modifier.fillMaxWidth(),
                          label = { Text("Passphrase") }, singleLine = true)
        error?.let { Text(it, color = Carmin, modifier = Modifier.padding(vertical = 8.dp)) }
        Spacer(Modifier.height(16.dp))
        // Enabled only at exactly 6 characters, matching the length the paragraph asks for.
        BotonGrande("Continuar", frase.length == 6) {
            alcance.launch {
                try {
                    // The key is fetched before anything is saved. If it fails, Memoria keeps its
                    // old llave and passphrase and the screen shows the error.
                    val llave = Red.bajarLlave(tele.ip)
                    memoria.llave = llave
                    memoria.passphrase = frase
                    memoria.ip = tele.ip
                    ir(Pantalla.Instalando(tele))
                } catch (e: Exception) {
                    // Any exception is turned into the user's message by Red.explicar, and the
                    // screen stays open for another try.
                    error = Red.explicar(e)
                }
            }
        }
    }
}

@Composable
private fun Final(p: Pantalla.Final, ir: (Pantalla) -> Unit) = Columna {
    if (p.ok) {
        Image(painterResource(R.drawable.alfa_sello), null, Modifier.size(96.dp))
        Spacer(Modifier.height(12.dp))
        Subtitulo(p.mensaje)
        Spacer(Modifier.height(16.dp))
        // Shown only when the install reported that the TV was cleaned.
        if (p.limpiada) ComposableSingletonsMainActivityKt.avisoLimpiada()
    } else {
        Subtitulo("No se pudo instalar")
        Spacer(Modifier.height(8.dp))
        Parrafo(p.mensaje)
        Spacer(Modifier.height(16.dp))
        // With no Tele there is nothing to retry, so only the way back to Inicio remains.
        if (p.tele != null) {
            Boton("Intentar de nuevo", "otra_vez", { ir(Pantalla.Instalando(p.tele)) })
            // A clean install is offered only when the error asked for it.
            if (p.sugerirLimpio) Boton("Instalar desde cero", "desde_cero", { ir(Pantalla.Instalando(p.tele, limpio = true)) })
        }
    }
    // Shown after both success and failure.
    Boton("Volver al inicio", "inicio", { ir(Pantalla.Inicio) })
}
