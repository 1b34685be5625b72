/*
 * Stand-ins for the two servers the app reaches besides the TV, for tests and tries: the download
 * server of Red.URL_IPK (https://descargas.example:2082/images/velvavex-lite.ipk), handing out an ipk
 * built here for a given version, and LG's Developer Mode session service
 * (https://developer.lge.com/secure/CheckDevModeSession.dev and ResetDevModeSession.dev), both with
 * a certificate made here that the app's JVM trusts. Their names reach them through a hosts file.
 * Falsos starts them with a TV; main() runs them alone.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveOutputStream
import org.apache.commons.compress.archivers.ar.ArArchiveEntry
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** Answers [ruta] with the status and body that [respuesta] works out from the request. */
fun HttpServer.responder(ruta: String, respuesta: (HttpExchange) -> Pair<Int, ByteArray>) {
    createContext(ruta) { ex ->
        val (codigo, cuerpo) = respuesta(ex)
        ex.sendResponseHeaders(codigo, if (cuerpo.isEmpty()) -1 else cuerpo.size.toLong())
        ex.responseBody.use { it.write(cuerpo) }
    }
}

/**
 * The certificate for descargas.example and developer.lge.com, made with the JDK's keytool into
 * [confianza] (password [CLAVE]), which this JVM is made to trust.
 */
object Certificado {
    const val CLAVE = "alfalg"
    val confianza: File = File(Files.createTempDirectory("lg").toFile(), "lg.p12")
    val ssl: SSLContext

    init {
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
            "-keystore", confianza.path, "-storepass", CLAVE, "-alias", "lg", "-keyalg", "RSA",
            "-dname", "CN=developer.lge.com", "-ext", "SAN=dns:developer.lge.com,dns:descargas.example",
            "-validity", "30").inheritIO().start().waitFor()
        val ks = KeyStore.getInstance("PKCS12").apply { confianza.inputStream().use { load(it, CLAVE.toCharArray()) } }
        ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, CLAVE.toCharArray()) }.keyManagers,
                 TrustManagerFactory.getInstance("PKIX").apply { init(ks) }.trustManagers, null)
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
    }
}

/** The download server. [servir] builds the ipk it hands out; [ipk] may be set to any file. */
class DescargasFalsas {
    @Volatile var ipk = ByteArray(0)
    private val https = HttpsServer.create(InetSocketAddress("descargas.example", 2082), 0).apply {
        httpsConfigurator = HttpsConfigurator(Certificado.ssl)
        responder("/images/velvavex-lite.ipk") { 200 to ipk }
        start()
    }

    /** An ipk of com.velvavex.lite at [version]: appinfo.json and a filler that doesn't compress. */
    fun servir(version: String) {
        val dir = "usr/palm/applications/com.velvavex.lite"
        val appinfo = """{"id":"com.velvavex.lite","version":"$version","type":"web","main":"index.html"}"""
        val datos = tarGz("$dir/appinfo.json" to appinfo.toByteArray(),
                          "$dir/relleno.bin" to ByteArray(64_000).also { SecureRandom().nextBytes(it) })
        val control = tarGz("control" to "Package: com.velvavex.lite\nVersion: $version\n".toByteArray())
        val b = ByteArrayOutputStream()
        empacar(ArArchiveOutputStream(b), { n, t -> ArArchiveEntry(n, t) },
                "debian-binary" to "2.0\n".toByteArray(), "control.tar.gz" to control, "data.tar.gz" to datos)
        ipk = b.toByteArray()
    }

    private fun tarGz(vararg archivos: Pair<String, ByteArray>): ByteArray {
        val b = ByteArrayOutputStream()
        empacar(TarArchiveOutputStream(GzipCompressorOutputStream(b)),
                { n, t -> TarArchiveEntry(n).apply { size = t } }, *archivos)
        return b.toByteArray()
    }

    private fun <E : ArchiveEntry> empacar(s: ArchiveOutputStream<E>, entrada: (String, Long) -> E,
                                           vararg archivos: Pair<String, ByteArray>) = s.use {
        for ((nombre, datos) in archivos) {
            s.putArchiveEntry(entrada(nombre, datos.size.toLong()))
            s.write(datos)
            s.closeArchiveEntry()
        }
    }

    fun parar() = https.stop(0)
}

/**
 * LG's session service: each token it knows has a time left, [horas] from its last (re)start,
 * shown as HH:MM:SS in a page.
 */
class SesionesLgFalsas(private val horas: Long = 50) {
    /** Token → when its session ends, in ms. */
    val vence = ConcurrentHashMap<String, Long>()
    private val https = HttpsServer.create(InetSocketAddress("developer.lge.com", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(Certificado.ssl)
        responder("/secure/CheckDevModeSession.dev") { 200 to pagina(testigo(it)) }
        responder("/secure/ResetDevModeSession.dev") { ex ->
            val t = testigo(ex)
            if (t != null && vence.containsKey(t)) iniciar(t)
            200 to pagina(t)
        }
        start()
    }

    /** Starts the session of [testigo] anew. */
    fun iniciar(testigo: String) { vence[testigo] = System.currentTimeMillis() + horas * 3_600_000 }

    private fun testigo(ex: HttpExchange) =
        ex.requestURI.query?.split('&')?.firstOrNull { it.startsWith("sessionToken=") }?.substringAfter('=')

    private fun pagina(testigo: String?): ByteArray {
        val fin = testigo?.let { vence[it] }
        val texto = if (fin == null) "No session for this token." else {
            val s = maxOf(0, fin - System.currentTimeMillis()) / 1000
            "Remaining session time: %02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
        }
        return "<html><body><p>$texto</p></body></html>".toByteArray()
    }

    fun parar() = https.stop(0)
}

/** All three stand-ins: a TV, the download server serving [version], LG's service knowing the TV's token. */
class Falsos(ip: String, nombre: String, version: String, modoDesarrollador: Boolean = true) {
    val tele = TeleFalsa(ip, nombre).encender(modoDesarrollador)
    val descargas = DescargasFalsas().apply { servir(version) }
    val lg = SesionesLgFalsas().apply { iniciar(tele.testigo) }

    fun parar() {
        tele.apagar()
        descargas.parar()
        lg.parar()
    }
}

/** Starts them with the TV at args[0] named args[1] and version args[2], and prints what the app needs. */
fun main(args: Array<String>) {
    val f = Falsos(args.getOrElse(0) { "10.77.0.1" }, args.getOrElse(1) { "[LG] webOS TV" }, args.getOrElse(2) { "1.0.0" })
    println("TV ${f.tele.ip} \"${f.tele.nombre}\", its files in ${f.tele.raiz}")
    println("Passphrase: ${f.tele.frase}")
    println("Developer Mode token: ${f.tele.testigo}")
    println("App JVM: -Djavax.net.ssl.trustStore=${Certificado.confianza} -Djavax.net.ssl.trustStorePassword=${Certificado.CLAVE}")
}
