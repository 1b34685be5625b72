/*
 * Binds one Tele to a selection callback as a no-argument handler.
 */
package com.velvavex.instaladorlg

/** Avisa cuál tele se eligió. */
class ElegirTele(
    private val elegida: (Tele) -> Unit,
    private val t: Tele,
) : () -> Unit {
    override fun invoke() {
        elegida(t)
    }
}
