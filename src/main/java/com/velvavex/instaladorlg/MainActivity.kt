/*
 * Starts the app: each creation schedules the periodic session-renewal job, then shows App inside
 * AlfaTheme.
 */
package com.velvavex.instaladorlg

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Vigia.programar(this)   // renueva la sesión sola de vez en cuando
        setContent { AlfaTheme { App() } }
    }
}
