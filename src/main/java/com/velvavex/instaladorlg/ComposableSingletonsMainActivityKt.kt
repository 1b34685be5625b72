/*
 * Holds the app's fixed composable content as lambdas created once and stored as fields, so
 * callers reuse the same instances instead of building new ones. tema is the root. It applies a
 * dark Material 3 color scheme and passes its content to superficie, which fills the screen with
 * a Negro surface and draws inicio, the Inicio screen. The other lambdas stand alone: requirement
 * checklists, buttons, a network search panel, a code bar, a progress bar, a QR image and an
 * explanatory paragraph. Each uses fixed text and no-op callbacks.
 */
package com.velvavex.instaladorlg

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * As an object, each field is initialized once on first access and shared by every caller.
 */
object ComposableSingletonsMainActivityKt {
    /**
     * This is the innermost step of the tema to superficie to inicio chain, so everything
     * inside the theme and surface comes from Inicio.
     */
    internal val inicio: @Composable () -> Unit =
        {
            Inicio()
        }

    internal val superficie: @Composable () -> Unit =
        {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = Negro,
                content = inicio,
            )
        }

    /**
     * Surface and surfaceVariant both use Tarjeta, and primary and secondary both use Oro, so
     * components drawn with either role in a pair look the same.
     */
    internal val tema: @Composable () -> Unit =
        {
            MaterialTheme(
                colorScheme =
                    darkColorScheme(
                        primary = Oro,
                        onPrimary = OroTinta,
                        secondary = Oro,
                        background = Negro,
                        onBackground = Hueso,
                        surface = Tarjeta,
                        onSurface = Hueso,
                        surfaceVariant = Tarjeta,
                        onSurfaceVariant = Humo,
                        error = Carmin,
                        outline = Linea,
                    ),
                content = superficie,
            )
        }

    /**
     * Each checklist follows the same layout: a Subtitulo, a fixed Spacer gap, then three
     * Requisito lines. Text between double asterisks reaches Requisito unchanged.
     */
    internal val antesDeEmpezar: @Composable () -> Unit =
        {
            Subtitulo("Antes de empezar")
            Spacer(Modifier.height(10.dp))
            Requisito("Tu **TV LG encendida**, en la pantalla de inicio.")
            Requisito("Este celular en la **misma red WiFi** que la TV.")
            Requisito("El **control remoto** a la mano.")
        }

    internal val revisaNoEncontrada: @Composable () -> Unit =
        {
            Subtitulo("Revisa primero")
            Spacer(Modifier.height(10.dp))
            Requisito("Que la TV esté **encendida** y no en reposo.")
            Requisito("Que el celular esté en la **misma red WiFi** (no en datos móviles).")
            Requisito("Si tu router tiene **red de invitados**, conecta los dos a la principal.")
        }

    /**
     * The action is an empty lambda, so pressing this enabled button has no effect.
     */
    internal val botonEmpezar: @Composable () -> Unit =
        {
            Boton("Empezar", "comenzar", accion = {}, enabled = true)
        }

    /**
     * With empty recientes and guardadas lists and empty callbacks, the panel has only the
     * sugerida prefix to show and reacts to nothing.
     */
    internal val buscadorRed: @Composable () -> Unit =
        {
            BuscadorRed(
                sugerida = "192.168",
                recientes = emptyList(),
                guardadas = emptyList(),
                onConectar = {},
                onBorrarReciente = {},
                onBorrarGuardada = {},
            )
        }

    internal val barraCodigo: @Composable () -> Unit =
        {
            BarraCodigo(9, 5, {}, enabled = true)
        }

    internal val revisaCodigo: @Composable () -> Unit =
        {
            Subtitulo("Revisa primero")
            Spacer(Modifier.height(10.dp))
            Requisito("Que la TV esté encendida y en la pantalla de inicio.")
            Requisito("Que el código tenga exactamente 6 números.")
            Requisito("Estar en la misma red WiFi que este celular.")
        }

    /**
     * Like botonEmpezar, this button is enabled but its action does nothing.
     */
    internal val botonReintentar: @Composable () -> Unit =
        {
            Boton("Entendido, probar de nuevo", "reintentar", accion = {}, enabled = true)
        }

    /**
     * The value is fixed at 0.35f, so this bar never advances.
     */
    internal val barraProgreso: @Composable () -> Unit =
        {
            BarraProgreso(
                porcentaje = 0.35f,
                etiqueta = "(se ve borroso a la mitad, es normal)",
            )
        }

    /**
     * A null contentDescription marks the QR image as decorative, so accessibility services do not
     * announce it.
     */
    internal val qrPlayStore: @Composable () -> Unit =
        {
            Image(
                painter = painterResource(R.drawable.qr_play_store),
                contentDescription = null,
            )
        }

    /**
     * The two literals are joined into one argument, so the space between the sentences comes only
     * from the trailing space in the first literal.
     */
    internal val avisoLimpiada: @Composable () -> Unit =
        {
            Subtitulo("Una cosa más")
            Spacer(Modifier.height(8.dp))
            Parrafo(
                "La televisión no aceptó instalarla encima de la anterior, así que hubo que quitarla primero. " +
                    "Eso significa que **los favoritos y la lista de continuar viendo empiezan de cero**. Todo lo demás, incluida tu cuenta, sigue igual.",
            )
        }
}
