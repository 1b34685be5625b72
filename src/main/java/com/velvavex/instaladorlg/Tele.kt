/*
 * Describes a TV by IP address and name, plus the boolean lista.
 */
package com.velvavex.instaladorlg

data class Tele(val ip: String, val nombre: String, val lista: Boolean)
