/*
 * Stand-in for an LG webOS TV in Developer Mode (a device that can't be had here), for tests and
 * tries: not the TV's software, only what the app talks to. It answers SSDP M-SEARCH on
 * 239.255.255.250:1900 with a UPnP description that names the TV, runs the Key Server (GET
 * :9991/webos_rsa, an RSA key encrypted with the 6-character passphrase made at start) and SSH on
 * :9922 for user prisoner with that key alone. What the app runs over SSH is worked out against a
 * folder that stands for the TV's file system: file commands by the machine's sh, luna-send-pub's
 * install, remove, close and launch here.
 */
package stubs

import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair
import com.sun.net.httpserver.HttpServer
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.util.buffer.ByteArrayBuffer
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.nio.file.Files
import java.security.SecureRandom
import kotlin.concurrent.thread

class TeleFalsa(val ip: String, val nombre: String) {
    private val azar = SecureRandom()
    private fun alAzar(n: Int, letras: String) = (1..n).map { letras[azar.nextInt(letras.length)] }.joinToString("")

    /** What the Developer Mode app shows as Passphrase. */
    val frase = alAzar(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789")
    /** The Developer Mode session token, in /var/luna/preferences/devmode_enabled. */
    val testigo = alAzar(40, "0123456789abcdef")
    /** The folder that stands for the TV's file system. */
    val raiz: File = Files.createTempDirectory("tele").toFile()
    /** Developer Mode's Key Server switch. */
    @Volatile var keyServer = true

    private val par = KeyPair.genKeyPair(JSch(), KeyPair.RSA, 2048)
    private val llave = ByteArrayOutputStream().also { par.writePrivateKey(it, frase.toByteArray()) }.toByteArray()
    private val publica = ByteArrayBuffer(par.publicKeyBlob).rawPublicKey
    private var http: HttpServer? = null
    private var ssh: SshServer? = null
    private var ssdp: MulticastSocket? = null

    fun archivo(ruta: String) = File(raiz, ruta)

    /** Turns the TV on: SSDP, its description and the Key Server; SSH too with Developer Mode on. */
    fun encender(modoDesarrollador: Boolean = true): TeleFalsa {
        archivo("var/luna/preferences/devmode_enabled").apply { parentFile.mkdirs(); writeText(testigo) }
        http = HttpServer.create(InetSocketAddress(ip, 9991), 0).apply {
            responder("/webos_rsa") { if (keyServer) 200 to llave else 404 to ByteArray(0) }
            responder("/descripcion.xml") {
                200 to "<root><device><friendlyName>$nombre</friendlyName></device></root>".toByteArray()
            }
            start()
        }
        val grupo = MulticastSocket(1900).apply { joinGroup(InetAddress.getByName("239.255.255.250")) }
        ssdp = grupo
        thread(isDaemon = true) { responderSsdp(grupo) }
        modoDesarrollador(modoDesarrollador)
        return this
    }

    /** Developer Mode on or off: SSH for prisoner, with the Key Server's key alone. */
    fun modoDesarrollador(activo: Boolean) {
        ssh?.stop(true)
        ssh = if (!activo) null else SshServer.setUpDefaultServer().apply {
            host = ip
            port = 9922
            keyPairProvider = SimpleGeneratorHostKeyProvider().apply { keySize = 256 }   // ecdsa-sha2-nistp256
            publickeyAuthenticator = PublickeyAuthenticator { usuario, k, _ ->
                usuario == "prisoner" && KeyUtils.compareKeys(k, publica)
            }
            commandFactory = CommandFactory { _, linea -> Comando(linea) }
            start()
        }
    }

    fun apagar() {
        modoDesarrollador(false)
        http?.stop(0)
        ssdp?.close()
    }

    private fun responderSsdp(grupo: MulticastSocket) = DatagramSocket(InetSocketAddress(ip, 0)).use { salida ->
        val buf = ByteArray(2048)
        while (true) {
            val p = DatagramPacket(buf, buf.size)
            try { grupo.receive(p) } catch (_: IOException) { break }
            val txt = String(p.data, 0, p.length)
            val st = Regex("(?im)^ST:\\s*(\\S+)").find(txt)?.groupValues?.get(1)
            if (!txt.startsWith("M-SEARCH") || st !in BUSCADOS) continue
            val r = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
                     "LOCATION: http://$ip:9991/descripcion.xml\r\nSERVER: WebOS/4.0 UPnP/1.0\r\n" +
                     "ST: $st\r\nUSN: uuid:$testigo::$st\r\n\r\n").toByteArray()
            salida.send(DatagramPacket(r, r.size, p.socketAddress))
        }
    }

    /** One command sent over SSH, its output streamed back as the TV would. */
    private inner class Comando(val linea: String) : Command {
        lateinit var entrada: InputStream
        lateinit var salida: OutputStream
        lateinit var alTerminar: ExitCallback
        override fun setInputStream(i: InputStream) { entrada = i }
        override fun setOutputStream(o: OutputStream) { salida = o }
        override fun setErrorStream(e: OutputStream) {}
        override fun setExitCallback(c: ExitCallback) { alTerminar = c }
        override fun destroy(c: ChannelSession) {}
        override fun start(c: ChannelSession, env: Environment) {
            thread(isDaemon = true) {
                // The app may hang up first, once it has read what it waited for.
                val codigo = runCatching { if (linea.startsWith("luna-send-pub")) luna() else shell() }.getOrDefault(1)
                runCatching { salida.flush(); alTerminar.onExit(codigo) }
            }
        }

        // The TV's paths, /media/… and /var/…, taken to the same paths under raiz.
        private fun shell(): Int {
            val p = ProcessBuilder("sh", "-c", linea.replace(Regex("(?<=^|[\\s\"'])/(media|var)/"), "$raiz/$1/"))
                .redirectErrorStream(true).start()
            thread(isDaemon = true) { runCatching { entrada.copyTo(p.outputStream); p.outputStream.close() } }
            p.inputStream.copyTo(salida)
            return p.waitFor()
        }

        private fun luna(): Int {
            fun campo(n: String) = Regex("\"$n\"\\s*:\\s*\"([^\"]*)\"").find(linea)?.groupValues?.get(1)
            fun decir(vararg lineas: String) = lineas.forEach {
                salida.write("$it\n".toByteArray()); salida.flush(); Thread.sleep(150)
            }
            val id = campo("id")
            val app = archivo("media/developer/apps/usr/palm/applications/$id")
            val noEsta = """{"returnValue":false,"errorText":"$id is not installed"}"""
            when (Regex("luna://(\\S+)").find(linea)?.groupValues?.get(1)) {
                "com.webos.applicationManager/closeByAppId", "com.webos.applicationManager/launch" ->
                    decir(if (app.isDirectory) """{"returnValue":true}""" else noEsta)
                "com.webos.appInstallService/dev/install" -> {
                    decir("""{"returnValue":true,"subscribed":true}""")
                    val motivo = try { desempacar(File(raiz, campo("ipkUrl") ?: "")); null }
                                 catch (e: Exception) { "Invalid ipk: ${e.message}".replace(Regex("[\"\\\\\\s]+"), " ") }
                    if (motivo == null) decir("""{"details":{"state":"installing"},"statusValue":22}""",
                                              """{"details":{"state":"installed"},"statusValue":30}""")
                    else decir("""{"details":{"state":"install failed","reason":"$motivo"},"statusValue":25}""")
                }
                "com.webos.appInstallService/dev/remove" ->
                    if (!app.isDirectory) decir(noEsta)
                    else { app.deleteRecursively(); decir("""{"returnValue":true}""", """{"details":{"state":"removed"},"statusValue":31}""") }
                else -> decir("""{"returnValue":false,"errorText":"Unknown method"}""")
            }
            return 0
        }
    }

    /** Unpacks an ipk (an ar archive holding data.tar.gz) into /media/developer/apps. */
    private fun desempacar(ipk: File) = ArArchiveInputStream(ipk.inputStream().buffered()).use { ar ->
        var parte = ar.nextEntry
        while (parte != null && parte.name != "data.tar.gz") parte = ar.nextEntry
        if (parte == null) throw IOException("no data.tar.gz")
        val tar = TarArchiveInputStream(GzipCompressorInputStream(ar))
        while (true) {
            val e = tar.nextEntry ?: break
            val f = archivo("media/developer/apps/${e.name}")
            if (e.isDirectory) f.mkdirs() else { f.parentFile.mkdirs(); f.outputStream().use { tar.copyTo(it) } }
        }
    }

    private companion object {
        val BUSCADOS = setOf("urn:lge-com:service:webos-second-screen:1",
                             "urn:schemas-upnp-org:device:MediaRenderer:1")
    }
}
