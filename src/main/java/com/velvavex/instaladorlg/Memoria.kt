/*
 * Keeps the account, TV key, passphrase, IP and renewal token as strings in one private
 * SharedPreferences file. The screens and the background worker each build their own Memoria, and
 * they see the same stored values. Each property reads and writes its own key, and a blank string
 * reads back as null.
 */
package com.velvavex.instaladorlg

import android.content.Context
import android.content.SharedPreferences

/**
 * Memoria del dispositivo (SharedPreferences). Una sola cuenta y una sola tele.
 */
class Memoria(ctx: Context) {
    private val p: SharedPreferences = ctx.getSharedPreferences("alfa_lg", Context.MODE_PRIVATE)

    // Un valor vacío (string en blanco) cuenta como ausente.
    private fun leer(k: String): String? = p.getString(k, null)?.takeIf { it.isNotBlank() }
    /**
     * apply() writes in the background. Passing null to putString removes the key, so setting a
     * property to null clears it.
     */
    private fun poner(k: String, v: String?) = p.edit().putString(k, v).apply()

    var correo: String?            get() = leer("correo");   set(v) = poner("correo", v)
    var clave: String?             get() = leer("clave");    set(v) = poner("clave", v)
    /**
     * The property is passphrase but the stored key is "frase", and olvidarTv removes it by that
     * key name.
     */
    var passphrase: String?        get() = leer("frase");    set(v) = poner("frase", v)
    var llave: String?             get() = leer("llave");    set(v) = poner("llave", v)
    var ip: String?                get() = leer("ip");       set(v) = poner("ip", v)
    // Testigo con el que el vigía renueva la sesión.
    var testigo: String?           get() = leer("testigo");  set(v) = poner("testigo", v)

    // --- renovación automática de la sesión (el vigía en segundo plano) ---
    // Momento de la última renovación lograda; solo se guarda cuando la sesión se consiguió.
    var renovado: Long             get() = p.getLong("renovado", 0L); set(v) = p.edit().putLong("renovado", v).apply()

    /**
     * An account counts as present from the email alone, so clave may still be null.
     */
    val tieneCuenta: Boolean get() = correo != null                                  // hay correo guardado
    /**
     * If any of the three is missing, for example after olvidarTv, this is false.
     */
    val yaInstalo: Boolean get() = llave != null && passphrase != null && ip != null  // llave, frase e IP guardadas

    // Cambio de televisor: olvida solo la tele instalada (llave, frase, IP y testigo).
    // Conserva la cuenta (correo y clave).
    fun olvidarTv() = p.edit().remove("llave").remove("frase").remove("ip").remove("testigo").apply()
}
