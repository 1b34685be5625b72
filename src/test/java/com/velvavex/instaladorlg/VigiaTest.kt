/*
 * Checks when the Vigia worker renews a Developer Mode session against a fake LG session service.
 * Each case sets the token and last-renewal time in Memoria, leaves the fake session one hour to
 * run, runs the worker once and then reads back the session's end and Memoria.renovado.
 */
package com.velvavex.instaladorlg

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SesionesLgFalsas

@RunWith(RobolectricTestRunner::class)
class VigiaTest {
    private val lg = SesionesLgFalsas()
    private val memoria = Memoria(ApplicationProvider.getApplicationContext())
    /**
     * Taken once, before any worker run, so every expectation is measured from the same instant.
     */
    private val ahora = System.currentTimeMillis()
    private val dia = 86_400_000L

    @After
    fun parar() = lg.parar()

    private fun correr() = runBlocking {
        TestListenableWorkerBuilder.from(ApplicationProvider.getApplicationContext(), Vigia::class.java).build().doWork()
    }

    /** A session with one hour left. */
    private fun sesionPorVencer(testigo: String) { lg.vence[testigo] = ahora + 3_600_000 }

    @Test
    fun renuevaSiNuncaOHaceTresDias() {
        memoria.testigo = "testigo-tv"
        for (renovado in listOf(0L, ahora - 3 * dia)) {
            sesionPorVencer("testigo-tv")
            memoria.renovado = renovado
            assertEquals(Result.success(), correr())
            // The fake service restarts a session at 50 hours, so an end past 49 hours shows a
            // renewal, not the one hour set before.
            assertTrue(lg.vence["testigo-tv"]!! > ahora + 49 * 3_600_000)
            assertTrue(memoria.renovado >= ahora)
        }
    }

    @Test
    fun noRenuevaSinNecesidadNiSinTestigo() {
        sesionPorVencer("testigo-tv")
        memoria.testigo = "testigo-tv"
        memoria.renovado = ahora - 2 * dia
        assertEquals(Result.success(), correr())
        assertEquals(ahora - 2 * dia, memoria.renovado)
        assertEquals(ahora + 3_600_000, lg.vence["testigo-tv"])

        memoria.renovado = 0
        memoria.testigo = null
        assertEquals(Result.success(), correr())
        assertEquals(0L, memoria.renovado)

        memoria.testigo = "desconocido"
        // A token the fake service doesn't know must yield a retry and leave renovado untouched.
        assertEquals(Result.retry(), correr())
        assertEquals(0L, memoria.renovado)
    }
}
