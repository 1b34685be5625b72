package com.velvavex.instaladorlg

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Todo lo que habla con la red: encontrar la TV, bajar la llave del
 * Key Server y subir+instalar la app por SSH.
 */
object Red {

    const val ID_APP = "com.velvavex.lite"
    const val URL_IPK = "https://descargas.example:2082/images/velvavex-lite.ipk"

    private const val PUERTO_LLAVE = 9991
    private const val PUERTO_SSH = 9922
    private const val TEMPORAL = "/media/developer/temp/velvavex-lite.ipk"

    // ---------- 1. Descubrir la TV ----------

    /** IPv4 de este teléfono en la red local (primera interfaz activa que no sea loopback). */
    fun ipLocal(): String? {
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return null
            for (iface in ifaces) {
                if (!iface.isUp || iface.isLoopback) continue
                for (addr in iface.inetAddresses) {
                    val host = addr.hostAddress ?: continue
                    if (addr.isLoopbackAddress || host.contains(':')) continue
                    return host
                }
            }
        } catch (_: Exception) {}
        return null
    }

    /** ¿Está abierto el puerto TCP? (la tele contestando a SSH = puede ser una LG prendida). */
    suspend fun puertoAbierto(ip: String, puerto: Int, ms: Int = 400): Boolean =
        withContext(Dispatchers.IO) {
            try {
                Socket().use { s -> s.connect(InetSocketAddress(ip, puerto), ms); true }
            } catch (_: Exception) { false }
        }

    private fun nombreDesdeRespuesta(txt: String): String? {
        for (linea in txt.split("\r\n", "\n")) {
            val l = linea.trim()
            if (l.startsWith("LOCATION:", true)) return l.substringAfter(':').trim()
        }
        return null
    }

    /** Pide la descripción UPnP para sacar el nombre amigable de la tele. */
    private fun nombreBonito(location: String?): String {
        if (location.isNullOrBlank()) return "TV LG"
        return try {
            val c = URL(location).openConnection() as HttpURLConnection
            c.connectTimeout = 1500; c.readTimeout = 1500
            val xml = c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            val n = xml.substringAfter("<friendlyName>", "").substringBefore("</friendlyName>", "")
                .trim()
            if (n.isNotBlank()) n.replace("[LG]", "LG").trim() else "TV LG"
        } catch (_: Exception) { "TV LG" }
    }

    /** Búsqueda SSDP: responde rápido si la tele anda despierta y es webOS. */
    private suspend fun ssdp(): Map<String, String> = withContext(Dispatchers.IO) {
        val encontradas = linkedMapOf<String, String>()  // ip -> nombre
        val dst = listOf("urn:lge-com:service:webos-second-screen:1",
                         "urn:schemas-upnp-org:device:MediaRenderer:1")
        try {
            DatagramSocket().use { sock ->
                sock.soTimeout = 700
                sock.broadcast = true
                val grupo = InetAddress.getByName("239.255.255.250")
                for (st in dst) {
                    val msg = ("M-SEARCH * HTTP/1.1\r\n" +
                               "HOST: 239.255.255.250:1900\r\n" +
                               "MAN: \"ssdp:discover\"\r\n" +
                               "MX: 1\r\n" +
                               "ST: $st\r\n\r\n").toByteArray()
                    try {
                        sock.send(DatagramPacket(msg, msg.size, grupo, 1900))
                    } catch (_: Exception) { /* red caída: seguimos */ }
                }
                val buf = ByteArray(4096)
                val fin = System.currentTimeMillis() + 2600
                while (System.currentTimeMillis() < fin) {
                    try {
                        val pkt = DatagramPacket(buf, buf.size)
                        sock.receive(pkt)
                        val ip = pkt.address?.hostAddress ?: continue
                        val txt = String(pkt.data, 0, pkt.length, Charsets.ISO_8859_1)
                        if (!(txt.contains("LG", true) || txt.contains("webos", true))) continue
                        if (encontradas.containsKey(ip)) continue
                        encontradas[ip] = nombreBonito(nombreDesdeRespuesta(txt))
                    } catch (_: SocketTimeoutException) { /* fin de espera de esta vuelta */ }
                }
            }
        } catch (_: Exception) { /* sin permiso de red / wifi apagada */ }
        encontradas
    }

    /**
     * Busca la tele: SSDP + barrida de red por el puerto SSH 9922.
     * Una conexión TCP a 9922 indica una tele LG con el modo
     * desarrollador activo.
     */
    suspend fun buscar(avance: (mensaje: String, pct: Int) -> Unit): List<Tele> = coroutineScope {
        avance("Buscando tu TV LG…", 5)
        val porSsdp = ssdp()

        avance("Revisando la red…", 25)
        val base = ipLocal()
        val porSsh = linkedSetOf<String>()
        if (base != null) {
            val pre = base.substringBeforeLast('.')
            val candidatas = (1..254).map { "$pre.$it" }.filter { it != base }
            val lotes = candidatas.chunked(48)
            var hechas = 0
            for (lote in lotes) {
                val r = lote.map { ip ->
                    async(Dispatchers.IO) {
                        if (puertoAbierto(ip, PUERTO_SSH, ms = 350)) ip else null
                    }
                }.awaitAll()
                porSsh.addAll(r.filterNotNull())
                hechas += lote.size
                avance("Revisando la red…", 25 + (hechas * 65 / candidatas.size))
            }
        }

        avance("Casi listo…", 95)
        val ips = linkedSetOf<String>()
        ips.addAll(porSsh)
        ips.addAll(porSsdp.keys)
        ips.map { ip -> Tele(ip, porSsdp[ip] ?: "TV LG", ip in porSsh) }
            .sortedByDescending { it.lista }
    }

    /** ¿Ya tiene la llave y el modo desarrollador activo? (conectable por SSH). */
    suspend fun yaEstaLista(ip: String): Boolean = puertoAbierto(ip, PUERTO_SSH, 700)

    // ---------- 2. Llave ----------

    suspend fun bajarLlave(ip: String): String = withContext(Dispatchers.IO) {
        val u = "http://$ip:$PUERTO_LLAVE/webos_rsa"
        val c = URL(u).openConnection() as HttpURLConnection
        c.connectTimeout = 6000; c.readTimeout = 8000
        val code = c.responseCode
        if (code != 200) throw Exception("keyserver $code")
        c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    // ---------- 3. SSH ----------

    fun conectar(ip: String, llavePem: String, frase: String): Session {
        val jsch = JSch()
        jsch.addIdentity("webos", llavePem.toByteArray(Charsets.UTF_8), null,
                         frase.toByteArray(Charsets.UTF_8))
        val s = jsch.getSession("prisoner", ip, PUERTO_SSH)
        val cfg = Properties()
        cfg["StrictHostKeyChecking"] = "no"
        cfg["PreferredAuthentications"] = "publickey"
        // Algoritmos de llave del host aceptados, incluido ssh-rsa.
        cfg["server_host_key"] = "ssh-rsa,rsa-sha2-256,rsa-sha2-512,ecdsa-sha2-nistp256,ssh-ed25519"
        cfg["PubkeyAcceptedAlgorithms"] = "ssh-rsa,rsa-sha2-256,rsa-sha2-512"
        // Intercambios de llave aceptados, incluidos los sha1 antiguos.
        cfg["kex"] = "curve25519-sha256,curve25519-sha256@libssh.org," +
                "ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521," +
                "diffie-hellman-group-exchange-sha256," +
                "diffie-hellman-group14-sha256,diffie-hellman-group14-sha1," +
                "diffie-hellman-group1-sha1"
        cfg["cipher.s2c"] = "aes128-ctr,aes192-ctr,aes256-ctr,aes128-cbc,3des-cbc"
        cfg["cipher.c2s"] = "aes128-ctr,aes192-ctr,aes256-ctr,aes128-cbc,3des-cbc"
        s.setConfig(cfg)
        s.connect(15000)
        return s
    }

    /** Corre un comando y devuelve stdout+stderr juntos. */
    fun correr(s: Session, cmd: String, esperaMs: Long = 30000): String {
        val ch = s.openChannel("exec") as ChannelExec
        ch.setCommand(cmd)
        val out = ByteArrayOutputStream()
        ch.setErrStream(out)
        val ins = ch.inputStream
        ch.connect()
        val buf = ByteArray(4096)
        val fin = System.currentTimeMillis() + esperaMs
        try {
            while (true) {
                if (ins.available() > 0) {
                    val n = ins.read(buf)
                    if (n >= 0) {
                        out.write(buf, 0, n)
                        continue
                    }
                }
                if (ch.isClosed || System.currentTimeMillis() > fin) break
                Thread.sleep(60)
            }
        } finally {
            try { ch.disconnect() } catch (_: Exception) {}
        }
        return out.toString("UTF-8")
    }

    // ----- detección de la respuesta de appinstalld -----
    //
    // `luna-send-pub -i` devuelve los mensajes a medida que el instalador
    // avanza; no es un solo JSON final. Se lee en streaming y se sale al
    // llegar a un estado terminal.

    private fun sinEspacios(t: String) = t.replace(Regex("\\s+"), "")
    fun dice(salida: String, marca: String) = sinEspacios(salida).contains(sinEspacios(marca))
    fun diceAlguna(salida: String, marcas: List<String>): Boolean {
        val s = sinEspacios(salida)
        return marcas.any { s.contains(sinEspacios(it)) }
    }

    fun fracaso(salida: String): Boolean {
        if (Regex("disconnect", RegexOption.IGNORE_CASE).containsMatchIn(salida)) return false
        return Regex("\"state\"\\s*:\\s*\"[^\"]*fail", RegexOption.IGNORE_CASE).containsMatchIn(salida) ||
               Regex("\"returnValue\"\\s*:\\s*false").containsMatchIn(salida)
    }

    fun correrHasta(s: Session, cmd: String, marcas: List<String>, esperaMs: Long = 180000,
                    alLeer: (String) -> Unit = {}): String {
        val ch = s.openChannel("exec") as ChannelExec
        ch.setCommand(cmd)
        val ins = ch.inputStream
        ch.connect()
        val buf = ByteArray(4096)
        val out = StringBuilder()
        val fin = System.currentTimeMillis() + esperaMs
        try {
            while (true) {
                var got = false
                while (ins.available() > 0) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    out.append(String(buf, 0, n, Charsets.UTF_8)); got = true
                }
                val cur = out.toString()
                if (got) alLeer(cur)
                if (diceAlguna(cur, marcas) || fracaso(cur)) break   // estado TERMINAL
                if (ch.isClosed || System.currentTimeMillis() > fin) break
                Thread.sleep(80)
            }
        } finally {
            try { ch.disconnect() } catch (_: Exception) {}
        }
        return out.toString()
    }

    /** Motivo que da la TV en la respuesta de luna: el último valor de "reason",
     *  "errorText" o "state" que no sea un estado normal. */
    fun motivoDeLuna(salida: String): String? {
        for (campo in listOf("reason", "errorText", "state")) {
            val m = Regex("\"$campo\"\\s*:\\s*\"([^\"]+)\"").findAll(salida).lastOrNull()
                ?.groupValues?.get(1)?.trim()
            if (!m.isNullOrBlank() &&
                !m.equals("No Error", true) && !m.equals("installed", true) &&
                !m.equals("installing", true)) return m
        }
        return null
    }

    /** Sube el .ipk por la entrada estándar de un `cat >`. */
    fun subir(s: Session, datos: ByteArray, destino: String, pct: (Int) -> Unit) {
        val ch = s.openChannel("exec") as ChannelExec
        ch.setCommand("/bin/cat > \"$destino\"")
        val out = ch.outputStream
        ch.connect()
        try {
            var pos = 0
            val paso = 32 * 1024
            while (pos < datos.size) {
                val n = minOf(paso, datos.size - pos)
                out.write(datos, pos, n)
                pos += n
                pct((pos.toLong() * 100 / datos.size).toInt())
            }
            out.flush(); out.close()
            val fin = System.currentTimeMillis() + 60000
            while (!ch.isClosed && System.currentTimeMillis() < fin) Thread.sleep(80)
        } finally {
            try { ch.disconnect() } catch (_: Exception) {}
        }
    }

    // ---------- 4. Bajar el .ipk del servidor ----------

    suspend fun bajarApp(pct: (Int) -> Unit): ByteArray = withContext(Dispatchers.IO) {
        val c = URL(URL_IPK).openConnection() as HttpURLConnection
        c.connectTimeout = 15000; c.readTimeout = 30000
        c.setRequestProperty("User-Agent", "AlfaInstaladorLG/1.0")
        val code = c.responseCode
        if (code != 200) throw Exception("descarga $code")
        val total = c.contentLength
        val out = ByteArrayOutputStream()
        c.inputStream.use { ins ->
            val buf = ByteArray(32 * 1024)
            var got = 0
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                got += n
                if (total > 0) pct((got.toLong() * 100 / total).toInt())
            }
        }
        out.toByteArray()
    }

    // ---------- 5. Instalar por appinstalld + sembrar la sesión ----------

    /** Testigo del Modo desarrollador vía SSH. null si la tele no lo expone. */
    fun leerTestigo(s: Session): String? {
        val t = correr(s, "cat /var/luna/preferences/devmode_enabled", esperaMs = 8000).trim()
        return if (t.length in 8..200 && !t.contains(' ')) t else null
    }

    data class Sesion(val texto: String, val horas: Int)

    /**
     * Consulta a LG cuánto le queda a la sesión del Modo desarrollador
     * (CheckDevModeSession.dev; con renovar, ResetDevModeSession.dev) y lee
     * el primer tiempo HH:MM:SS de la respuesta.
     * Devuelve null si no hay respuesta o no trae un tiempo.
     */
    suspend fun consultarSesion(testigo: String, renovar: Boolean): Sesion? =
        withContext(Dispatchers.IO) {
            val ep = if (renovar) "ResetDevModeSession.dev" else "CheckDevModeSession.dev"
            try {
                val u = "https://developer.lge.com/secure/$ep?sessionToken=$testigo"
                val c = URL(u).openConnection() as HttpURLConnection
                c.connectTimeout = 8000; c.readTimeout = 10000
                val html = c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                val m = Regex("(\\d{1,4}):(\\d{2}):(\\d{2})").find(html) ?: return@withContext null
                val h = m.groupValues[1].toIntOrNull() ?: return@withContext null
                val texto = when {
                    h / 24 >= 2 -> "${h / 24} días"
                    h >= 1 -> "$h horas"
                    else -> "menos de una hora"
                }
                Sesion(texto, h)
            } catch (_: Exception) { null }
        }

    /**
     * @param limpio quitar la versión anterior antes de instalar.
     * Los errores se devuelven como Salida.Error en vez de lanzarse.
     */
    suspend fun instalar(ip: String, llavePem: String, frase: String, limpio: Boolean = false,
        paso: (mensaje: String, pct: Int) -> Unit): Salida =
        withContext(Dispatchers.IO) {
            var s: Session? = null
            try {
                paso("Descargando ALFA TV…", 2)
                val ipk = bajarApp { p -> paso("Descargando ALFA TV…", 2 + p * 28 / 100) }
                if (ipk.size < 50000) return@withContext Salida.Error(
                    "La descarga llegó incompleta. Revisa el internet del teléfono.")

                paso("Conectando con la TV…", 32)
                s = conectar(ip, llavePem, frase)

                paso("Preparando la TV…", 34)
                correr(s, "luna-send-pub -n 1 luna://com.webos.applicationManager/dev/closeByAppId '{\"id\":\"$ID_APP\"}'", 10000)
                Thread.sleep(1200)

                // Con limpio, se quita la versión anterior antes de subir la nueva.
                if (limpio) { paso("Quitando la versión anterior…", 35); quitarVieja(s) }

                correr(s, "/bin/mkdir -p /media/developer/temp", 10000)
                paso("Enviando la app a la TV…", 38)
                subir(s, ipk, TEMPORAL) { p -> paso("Enviando la app a la TV…", 38 + p * 34 / 100) }

                val tam = correr(s, "wc -c < \"$TEMPORAL\"", 10000).trim().filter { it.isDigit() }
                if ((tam.toIntOrNull() ?: 0) != ipk.size) return@withContext Salida.Error(
                    "El archivo llegó incompleto a la TV. Vuelve a intentarlo.")

                val antes = versionEnTv(s)   // versión ANTES; decide si de verdad se actualizó
                paso("Instalando en la TV…", 74)
                var respuesta = instalarPaquete(s, paso)
                var limpiada = limpio
                var ok = quedoInstalada(s, respuesta, antes)

                // Si no quedó instalada, se quita la versión vieja una vez y se reintenta.
                if (!ok && !limpio) {
                    paso("Quitando la versión anterior…", 76)
                    quitarVieja(s)
                    paso("Instalando en la TV…", 80)
                    respuesta = instalarPaquete(s, paso)
                    limpiada = true
                    ok = quedoInstalada(s, respuesta, null)
                }

                correr(s, "/bin/rm -f \"$TEMPORAL\"", 10000)
                if (!ok) {
                    val motivo = motivoDeLuna(respuesta)
                    return@withContext Salida.Error(
                        motivo?.let { "La TV rechazó la instalación: $it" }
                            ?: "La TV no confirmó la instalación. Suele ser que al Modo " +
                               "desarrollador le falta reiniciar la televisión.")
                }

                val testigo = leerTestigo(s)
                if (testigo != null) {
                    paso("Dejando la app lista para renovarse sola…", 96)
                    sembrarTestigo(s, testigo)
                }

                paso("Abriendo ALFA TV…", 98)
                correr(s, "luna-send-pub -n 1 luna://com.webos.applicationManager/launch '{\"id\":\"$ID_APP\"}'", 10000)
                paso("Listo", 100)
                return@withContext Salida.Ok(testigo ?: "", limpiada)
            } catch (e: Exception) {
                return@withContext Salida.Error(explicar(e))
            } finally {
                try { s?.disconnect() } catch (_: Exception) {}
            }
        }

    /** Versión que esta TV reporta de la app (appinfo.json). */
    private fun versionEnTv(s: Session): String? {
        val t = correr(
            s, "cat \"/media/developer/apps/usr/palm/applications/$ID_APP/appinfo.json\" 2>/dev/null",
            esperaMs = 10000)
        return Regex("\"version\"\\s*:\\s*\"([^\"]+)\"").find(t)?.groupValues?.get(1)
    }

    /**
     * ¿De verdad llegó la versión nueva a la TV?
     *  1. la respuesta la confirmó (trae "installed"), O
     *  2. la app está y no había versión previa, O
     *  3. la versión que reporta la app CAMBIÓ respecto a la de antes, O
     *  4. la versión es la misma pero la respuesta no trae fallo ni motivo.
     */
    private fun quedoInstalada(s: Session, respuesta: String, antes: String?): Boolean {
        if (diceAlguna(respuesta, INSTALADA)) return true
        Thread.sleep(2500)
        val versionNueva = versionEnTv(s) ?: return false
        if (antes == null) return true           // instalación nueva, no había previa
        if (versionNueva != antes) return true   // actualizó de VERDAD
        return !fracaso(respuesta) && motivoDeLuna(respuesta) == null
    }

    private fun instalarPaquete(s: Session, paso: (String, Int) -> Unit): String =
        correrHasta(s,
            "luna-send-pub -i luna://com.webos.appInstallService/dev/install " +
            "'{\"id\":\"com.ares.defaultName\",\"ipkUrl\":\"$TEMPORAL\",\"subscribe\":true}'",
            INSTALADA, esperaMs = 120000,
            alLeer = { txt ->
                when {
                    diceAlguna(txt, INSTALADA) -> paso("Instalando en la TV…", 94)
                    dice(txt, "\"state\":\"installing\"") -> paso("Instalando en la TV…", 90)
                    dice(txt, "\"statusValue\":22") -> paso("Instalando en la TV…", 86)
                    dice(txt, "\"returnValue\":true") -> paso("Instalando en la TV…", 82)
                }
            })

    /** Escribe el testigo en js/devsesion.js de la app instalada. */
    private fun sembrarTestigo(s: Session, testigo: String) {
        val seguro = testigo.filter { it.isLetterOrDigit() || "-_.:+/=".contains(it) }
        correr(s,
            "/bin/mkdir -p \"/media/developer/apps/usr/palm/applications/$ID_APP/js\" && " +
            "printf 'window.ALFA_DEV_TOKEN=\"%s\";' '$seguro' > " +
            "\"/media/developer/apps/usr/palm/applications/$ID_APP/js/devsesion.js\"",
            esperaMs = 15000)
    }

    /** Quita la versión vieja y ESPERA confirmación. */
    private fun quitarVieja(s: Session) {
        correrHasta(s,
            "luna-send-pub -i luna://com.webos.appInstallService/dev/remove " +
            "'{\"id\":\"$ID_APP\",\"subscribe\":true}'",
            QUITADA, esperaMs = 40000)
        Thread.sleep(1500)
    }

    private val INSTALADA = listOf("\"state\":\"installed\"", "\"statusValue\":30")
    private val QUITADA = listOf("\"state\":\"removed\"", "\"statusValue\":31")

    fun explicar(e: Exception): String {
        val m = (e.message ?: "").lowercase()
        return when {
            "invalid privatekey" in m || "userauth fail" in m || "auth fail" in m || "decrypt" in m ->
                "Esa passphrase no la acepta la TV. Vuelve a verla en la app Developer Mode (son 6 caracteres y distingue mayúsculas)."
            "keyserver" in m ->
                "La TV no está entregando la llave. Entra a Developer Mode en la TV y enciende el interruptor Key Server."
            "timeout" in m || "timed out" in m ->
                "La TV no contestó. Revisa que esté encendida y en el mismo WiFi."
            "connection refused" in m || "econnrefused" in m ->
                "La TV rechazó la conexión. Casi siempre significa que el Modo desarrollador se apagó o que falta reiniciar la TV."
            "no space" in m ->
                "La TV no tiene espacio libre. Borra alguna app y vuelve a intentar."
            "algorithm" in m ->
                "La TV usa un cifrado que no pudimos negociar. Avísanos para revisarlo con el modelo exacto de tu TV."
            else -> "Algo salió mal: ${e.message ?: "sin detalle"}"
        }
    }
}
