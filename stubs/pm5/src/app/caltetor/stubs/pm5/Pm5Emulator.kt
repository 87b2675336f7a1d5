// STAND-IN for a chain of PM5 ergs behind a USB dongle. Not a PM5: it
// answers exactly the CSAFE frames the app's Pm5Race and ChainNumbering send, nothing more.
//
//   mvn -B -q -f stubs/pom.xml exec:java@pm5 -Dexec.args="PORT [SERIAL...]"   (default 7070, four ergs)
//   then run the app with CALTETOR_PM5_EMULATOR=127.0.0.1:PORT
//
// Over TCP each frame and each answer is prefixed by its length (2 bytes, MSB first); an answer of
// length 0 means no erg answered; broadcasts (address 0xFF) get no answer at all. The ergs start
// numbered 1..n in the order given. Numbering hands out the next address to the next unnumbered
// erg each time the host asks (one "press" per poll). A prepared race is rowed at a steady pace
// per erg from the row tick of its start; the result has one record per split.
package app.caltetor.stubs.pm5

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.math.ceil
import kotlin.math.min

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 7070
    val serials = args.drop(1).ifEmpty { listOf("430000001", "430000002", "430000003", "430000004") }
    val ergs = serials.mapIndexed { i, s -> Erg(s.toLong(), i + 1, 11_000 + 300 * i) }
    ServerSocket(port, 50, InetAddress.getLoopbackAddress()).use { server ->
        println("PM5 emulator on 127.0.0.1:$port, ergs ${ergs.joinToString { "${it.address}=${it.serial}" }}")
        while (true) {
            val socket = server.accept()
            thread(isDaemon = true) { serve(socket, ergs) }
        }
    }
}

private fun serve(socket: Socket, ergs: List<Erg>) = socket.use {
    val input = DataInputStream(it.getInputStream())
    val output = DataOutputStream(it.getOutputStream())
    try {
        while (true) {
            val frame = ByteArray(input.readUnsignedShort()).also(input::readFully)
            val answer = synchronized(ergs) { answer(frame, ergs) }
            if (frame.getOrNull(1) == 0xFF.toByte()) continue
            output.writeShort(answer?.size ?: 0)
            output.write(answer ?: byteArrayOf())
            output.flush()
        }
    } catch (_: EOFException) {
    }
}

/** One emulated erg; times are ms of this machine's clock, ticks hundredths of a second. */
private class Erg(val serial: Long, var address: Int, val paceCs: Int) {
    var tickOffset = 0
    var unit = 0x80
    var duration = 2000L
    var split = 500L
    var workoutType = 3
    var rowTick: Int? = null
    var stoppedMs: Long? = null

    val speed get() = 50_000.0 / paceCs
    /** To the hundredth the erg counts in, so a finish reads its whole time and distance. */
    val finishS get() = Math.round(100 * when (unit) {
        0x00 -> duration / 100.0
        0x40 -> duration * CAL_METERS / speed
        else -> duration / speed
    }) / 100.0
    val splitS get() = if (split <= 0) finishS else finishS * split / duration

    /** Seconds rowed, 0 before the row tick, capped at the finish. */
    fun rowed(): Double {
        val row = rowTick ?: return 0.0
        val now = stoppedMs ?: System.currentTimeMillis()
        return min(((now / 10).toInt() - row).coerceAtLeast(0) / 100.0, finishS)
    }

    fun finished() = rowTick != null && rowed() >= finishS

    fun reset() {
        rowTick = null
        stoppedMs = null
    }
}

private const val CAL_METERS = 12.0

private fun u32(n: Long) = ByteArray(4) { (n shr (24 - 8 * it)).toByte() }

private fun num(d: ByteArray, at: Int, size: Int) =
    (at until at + size).fold(0L) { n, i -> (n shl 8) or (d[i].toLong() and 0xFF) }

/** The answer frame to [frame], or null when no erg answers it. */
private fun answer(frame: ByteArray, ergs: List<Erg>): ByteArray? {
    val body = ByteArrayOutputStream()
    var i = 1
    while (i < frame.size && frame[i] != 0xF2.toByte()) {
        val b = frame[i++].toInt() and 0xFF
        body.write(if (b == 0xF3) 0xF0 + frame[i++] else b)
    }
    val all = body.toByteArray()
    if (frame[0] != 0xF0.toByte() || all.size < 3) return null
    val contents = all.copyOfRange(2, all.size - 1)
    if (contents.fold(0) { s, b -> s xor (b.toInt() and 0xFF) } != all.last().toInt() and 0xFF) return null
    val to = all[0].toInt() and 0xFF
    val erg = when (to) {
        0xFF -> null
        // The one unnumbered erg whose button is "pressed" now.
        0xFD -> ergs.firstOrNull { it.address == 0 } ?: return null
        else -> ergs.firstOrNull { it.address == to } ?: return null
    }
    val out = ByteArrayOutputStream().apply { write(0x01) }
    commands(contents) { id, data ->
        if (id in setOf(0x76, 0x77, 0x7E, 0x7F)) {
            val inner = ByteArrayOutputStream()
            commands(data) { sub, d ->
                respond(sub, d, erg, ergs)?.let {
                    inner.write(sub); inner.write(it.size); inner.write(it)
                }
            }
            if (inner.size() > 0) out.apply { write(id); write(inner.size()); write(inner.toByteArray()) }
        } else {
            respond(id, data, erg, ergs)?.let { out.apply { write(id); write(it.size); write(it) } }
        }
    }
    if (erg == null) return null
    val reply = out.toByteArray()
    val framed = ByteArrayOutputStream().apply { write(0xF0); write(0x00); write(erg.address) }
    for (b in reply + reply.fold(0) { s, b -> s xor (b.toInt() and 0xFF) }.toByte()) {
        val v = b.toInt() and 0xFF
        if (v in 0xF0..0xF3) framed.apply { write(0xF3); write(v - 0xF0) } else framed.write(v)
    }
    framed.write(0xF2)
    return framed.toByteArray()
}

private fun commands(bytes: ByteArray, each: (Int, ByteArray) -> Unit) {
    var i = 0
    while (i < bytes.size) {
        val id = bytes[i].toInt() and 0xFF
        if (id >= 0x80) {
            each(id, byteArrayOf())
            i++
        } else {
            val end = min(i + 2 + (bytes[i + 1].toInt() and 0xFF), bytes.size)
            each(id, bytes.copyOfRange(i + 2, end))
            i = end
        }
    }
}

/** Does one command on [erg] (null: a broadcast to every erg); its answer data, or null for none. */
private fun respond(id: Int, d: ByteArray, erg: Erg?, ergs: List<Erg>): ByteArray? {
    val now = System.currentTimeMillis()
    if (erg == null) {
        when (id) {
            0x0E -> ergs.forEach { it.address = 0 }.also { println("numbering: every erg waits for a number") }
            0x10 -> ergs.firstOrNull { it.serial == num(d, 0, 4) }?.let {
                it.address = d[4].toInt() and 0xFF
                println("numbered ${it.serial} as ${it.address}")
            }
        }
        return null
    }
    val t = erg.rowed()
    val meters = Math.round(t * erg.speed * 10) / 10.0
    val splitsDone = if (erg.finished()) ceil(erg.finishS / erg.splitS - 1e-9).toInt() else (t / erg.splitS).toInt()
    return when (id) {
        0x91 -> byteArrayOf(22, 2, 5, 1, 0)
        0x80 -> "171.000".toByteArray()
        0x82 -> u32(erg.serial)
        0xED -> byteArrayOf(0)
        0x1B -> null.also { erg.tickOffset = num(d, 0, 4).toInt() - (now / 10).toInt() }
        0x01 -> null.also { erg.workoutType = d[0].toInt() }
        0x03 -> null.also { erg.unit = d[0].toInt() and 0xFF; erg.duration = num(d, 1, 4) }
        0x05 -> null.also { erg.split = num(d, 1, 4) }
        0x13 -> null.also {
            when (d[1].toInt()) {
                1, 5 -> erg.reset()
                2, 9 -> if (erg.stoppedMs == null) erg.stoppedMs = now
            }
        }
        0x0D -> null.also {
            erg.reset()
            erg.rowTick = num(d, 10, 4).toInt() - erg.tickOffset
            println("erg ${erg.address} rows in ${(erg.rowTick!! - (now / 10).toInt()) * 10} ms")
        }
        0x32 -> null.also { println("erg ${erg.address}: lane ${d[0]} ${String(d, 1, d.size - 1)}") }
        0x51 -> byteArrayOf(d[0]) + u32(erg.serial) + d[1]
        0xE1 -> null.also { erg.address = 0 }
        0xC6 -> u32((now / 10) + erg.tickOffset) + u32((meters * 10).toLong()) +
            byteArrayOf((erg.paceCs shr 8).toByte(), erg.paceCs.toByte()) +
            u32((t * 100).toLong()) + byteArrayOf(if (t > 0) 28 else 0, 0, 100, 0, if (t > 0) 1 else 0, 0, 0, 0)
        0xB2 -> u32((meters / CAL_METERS).toLong())
        0xAF -> u32(if (t > 0) erg.paceCs.toLong() else 0)
        0xBA -> u32(if (splitsDone > 0) (erg.splitS * 100).toLong() else 0)
        0xBC -> u32(if (splitsDone > 0) (erg.splitS * erg.speed * 10).toLong() else 0)
        0x8D -> byteArrayOf(if (erg.finished()) 10 else if (t > 0) 1 else 0)
        0xA0 -> u32((t * 100).toLong())
        0xA3 -> u32((meters * 10).toLong())
        0xB5 -> byteArrayOf(28)
        0x89 -> byteArrayOf(erg.workoutType.toByte())
        0x72 -> u32(erg.serial) + u32(erg.rowTick?.toLong() ?: 0)
        0x58 -> {
            val n = d[1].toInt()
            if (n !in 1..splitsDone) return byteArrayOf(d[0], d[1], 0)
            val s = min(erg.splitS, erg.finishS - (n - 1) * erg.splitS)
            byteArrayOf(d[0], d[1], 15) + u32((s * 100).toLong()) + u32((s * erg.speed * 10).toLong()) +
                byteArrayOf(
                    0,
                    (s * erg.speed / CAL_METERS).toInt().toByte(),
                    0,
                    (s * 28 / 60).toInt().toByte(),
                    0,
                    0,
                    28,
                )
        }
        else -> null
    }
}
