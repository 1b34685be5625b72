/*
 * Test helper standing in for Compose's ui-test (not served here): starts MainActivity under
 * Robolectric as the device would, and finds, taps and types on its screen through the semantics
 * tree, idling the main looper until what the test waits for shows. A test ends with none of the
 * app's work still running: a coroutine that resumes after Robolectric has reset the looper stalls
 * Compose's dispatcher for the tests that follow.
 */
package com.velvavex.instaladorlg

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class Ui(memoria: Memoria.() -> Unit = {}) {
    val memoria = Memoria(ApplicationProvider.getApplicationContext()).apply(memoria)
    val actividad: MainActivity

    init {
        // The host's part: a new process, with none of these singletons yet, starts androidx.startup's
        // provider, which starts WorkManager.
        for ((clase, campo) in listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance"))
            clase.getDeclaredField(campo).apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.velvavex.instaladorlg.androidx-startup")
        actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        esperar()
    }

    fun <T> vista(v: View = actividad.window.decorView, tipo: Class<T>): T? =
        if (tipo.isInstance(v)) tipo.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { vista(g.getChildAt(it), tipo) } }

    private fun nodos(): List<SemanticsNode> {
        val todos = mutableListOf<SemanticsNode>()
        fun recorrer(n: SemanticsNode) { todos += n; n.children.forEach(::recorrer) }
        recorrer(vista(tipo = RootForTest::class.java)!!.semanticsOwner.rootSemanticsNode)
        return todos
    }

    private fun SemanticsNode.textos() =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .joinToString(" | ") { it.text }

    /** The node whose test tag is [cual] or whose text holds it. */
    fun nodo(cual: String) = nodos().lastOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == cual || cual in it.textos() }

    fun hay(texto: String) = nodo(texto) != null

    fun habilitado(cual: String) = SemanticsProperties.Disabled !in nodo(cual)!!.config

    fun tocar(cual: String) {
        nodo(cual)!!.config[SemanticsActions.OnClick].action!!()
        esperar()
    }

    /** Types into the field labelled [etiqueta]. */
    fun escribir(etiqueta: String, texto: String) {
        nodos().last { SemanticsActions.SetText in it.config && etiqueta in it.textos() }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(texto))
        esperar()
    }

    /** Idles the main looper until [listo] holds (work on Dispatchers.IO takes real time). */
    fun esperar(segundos: Int = 60, listo: () -> Boolean = { true }) {
        val fin = System.currentTimeMillis() + segundos * 1000L
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (listo()) return
            Thread.sleep(50)
        } while (System.currentTimeMillis() < fin)
        throw AssertionError("no llegó a tiempo; en pantalla: " + nodos().joinToString { it.textos() })
    }

    fun esperarTexto(texto: String, segundos: Int = 60) = esperar(segundos) { hay(texto) }
}
