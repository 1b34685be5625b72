/*
 * Starts the app as a new process would and checks that the start screen shows its opening text
 * and that exactly one unique work named alfa_lg_sesion is already enqueued.
 */
package com.velvavex.instaladorlg

import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @Test
    fun muestraInicioYProgramaAlVigia() {
        val ui = Ui()
        for (t in listOf("Antes de empezar", "misma red WiFi", "Empezar")) assertTrue(t, ui.hay(t))
        // single() fails unless exactly one WorkInfo exists under that name, so a second schedule
        // would fail the test as well.
        val trabajos = WorkManager.getInstance(ui.actividad).getWorkInfosForUniqueWork("alfa_lg_sesion").get()
        assertEquals(WorkInfo.State.ENQUEUED, trabajos.single().state)
    }
}
