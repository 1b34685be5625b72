/*
 * Runs a job with WorkManager about once a day, only while the network is connected, and renews
 * the account session when the last renewal is three or more days old. programar queues the job
 * under a fixed unique name. doWork reads the token and last-renewal time from Memoria, calls
 * Red.consultarSesion, and stores the new time only when that call succeeds.
 */
package com.velvavex.instaladorlg

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * El vigía: tarea periódica en segundo plano que renueva la sesión de la cuenta cuando la última
 * renovación tiene más de tres días.
 */
class Vigia(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val m = Memoria(applicationContext)
        val testigo = m.testigo ?: return Result.success()        // sin testigo no hay con qué renovar
        // This counts whole days since the last renewal, rounded down, so 2.9 days gives 2 and the
        // run is skipped. While renovado is still 0 the result is very large, so the first run
        // with a token renews at once.
        val hace = (System.currentTimeMillis() - m.renovado) / 86_400_000L
        if (hace < UMBRAL_DIAS) return Result.success()           // todavía fresca

        // Renovar la sesión con el testigo guardado.
        val nueva = Red.consultarSesion(testigo, true)
        // A failed renewal returns retry, so WorkManager runs the job again later and renovado
        // keeps its old value.
        return if (nueva != null) {
            m.renovado = System.currentTimeMillis()
            Result.success()
        } else {
            // Sin sesión: reintentar más tarde.
            Result.retry()
        }
    }

    companion object {
        private const val UMBRAL_DIAS = 3L                // renovar si la sesión tiene más de 3 días
        private const val NOMBRE = "alfa_lg_sesion"

        fun programar(ctx: Context) {
            val req = PeriodicWorkRequest.Builder(Vigia::class.java, 1, TimeUnit.DAYS)   // una vez al día
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)            // solo con red
                    .build())
                .build()
            // KEEP: si ya estaba programado, no se duplica.
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork(NOMBRE, ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }
}
