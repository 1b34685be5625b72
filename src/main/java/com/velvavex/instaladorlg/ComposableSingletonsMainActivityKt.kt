/*
 * Holds the app's fixed composable content as lambdas created once and stored as fields, so
 * callers reuse the same instances instead of building new ones. lambda_3 is the root. It applies
 * a dark Material 3 color scheme and passes its content to lambda_2, which fills the screen with a
 * Negro surface and draws lambda_1, the Inicio screen. The other lambdas stand alone: requirement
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
     * This is the innermost step of the lambda_3 to lambda_2 to lambda_1 chain, so everything
     * inside the theme and surface comes from Inicio.
     */
    internal val lambda_1: @Composable () -> Unit =
        {
            Inicio()
        } // lambda_1

    internal val lambda_2: @Composable () -> Unit =
        {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = Negro,
                content = lambda_1,
            )
        } // lambda_2

    /**
     * Surface and surfaceVariant both use Tarjeta, and primary and secondary both use Oro, so
     * components drawn with either role in a pair look the same.
     */
    internal val lambda_3: @Composable () -> Unit =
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
                content = lambda_2,
            )
        } // lambda_3

    /**
     * Each checklist follows the same layout: a Subtitulo, a fixed Spacer gap, then three
     * Requisito lines. Text between double asterisks reaches Requisito unchanged.
     */
    internal val lambda_4: @Composable () -> Unit =
        {
            Subtitulo("Antes de empezar")
            Spacer(Modifier.height(10.dp))
            Requisito("Tu **TV LG encendida**, en la pantalla de inicio.")
            Requisito("Este celular en la **misma red WiFi** que la TV.")
            Requisito("El **control remoto** a la mano.")
        } // lambda_4

    internal val lambda_5: @Composable () -> Unit =
        {
            Subtitulo("Revisa primero")
            Spacer(Modifier.height(10.dp))
            Requisito("Que la TV esté **encendida** y no en reposo.")
            Requisito("Que el celular esté en la **misma red WiFi** (no en datos móviles).")
            Requisito("Si tu router tiene **red de invitados**, conecta los dos a la principal.")
        } // lambda_5

    /**
     * The action is an empty lambda, so pressing this enabled button has no effect.
     */
    internal val lambda_6: @Composable () -> Unit =
        {
            Boton("Empezar", "comenzar", accion = {}, enabled = true)
        } // lambda_6

    /**
     * With empty recientes and guardadas lists and empty callbacks, the panel has only the
     * sugerida prefix to show and reacts to nothing.
     */
    internal val lambda_7: @Composable () -> Unit =
        {
            BuscadorRed(
                sugerida = "192.168",
                recientes = emptyList(),
                guardadas = emptyList(),
                onConectar = {},
                onBorrarReciente = {},
                onBorrarGuardada = {},
            )
        } // lambda_7

    internal val lambda_8: @Composable () -> Unit =
        {
            BarraCodigo(9, 5, {}, enabled = true)
        } // lambda_8

    internal val lambda_9: @Composable () -> Unit =
        {
            Subtitulo("Revisa primero")
            Spacer(Modifier.height(10.dp))
            Requisito("Que la TV esté encendida y en la pantalla de inicio.")
            Requisito("Que el código tenga exactamente 6 números.")
            Requisito("Estar en la misma red WiFi que este celular.")
        } // lambda_9

    /**
     * Like lambda_6, this button is enabled but its action does nothing.
     */
    internal val lambda_10: @Composable () -> Unit =
        {
            Boton("Entendido, probar de nuevo", "reintentar", accion = {}, enabled = true)
        } // lambda_10

    /**
     * The value is fixed at 0.35f, so this bar never advances.
     */
    internal val lambda_11: @Composable () -> Unit =
        {
            BarraProgreso(
                porcentaje = 0.35f,
                etiqueta = "(se ve borroso a la mitad, es normal)",
            )
        } // lambda_11

    /**
     * A null contentDescription marks the QR image as decorative, so accessibility services do not
     * announce it.
     */
    internal val lambda_12: @Composable () -> Unit =
        {
            Image(
                painter = painterResource(R.drawable.qr_play_store),
                contentDescription = null,
            )
        } // lambda_12

    /**
     * The two literals are joined into one argument, so the space between the sentences comes only
     * from the trailing space in the first literal.
     */
    internal val lambda_13: @Composable () -> Unit =
        {
            Subtitulo("Una cosa más")
            Spacer(Modifier.height(8.dp))
            Parrafo(
                "La televisión no aceptó instalarla encima de la anterior, así que hubo que quitarla primero. " +
                    "Eso significa que **los favoritos y la lista de continuar viendo empiezan de cero**. Todo lo demás, incluida tu cuenta, sigue igual.",
            )
        } // lambda_13
}
