package cn.pririvo.aitutor.core.models

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.SecureRandom
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/**
 * A nine-cell colour challenge. A host passes when its reply to [PROMPT], sent with the image from
 * [png], reads back to exactly the colours of the cells in order.
 */
class VisionChallenge(random: SecureRandom) {

    /** The colour of each of the nine blocks, as names the reader is asked to use. */
    val expected: List<String>
        get() = cells.map { names[it] }

    /** Accepts a reply in the requested block order. Anything else is a failed check, not an error. */
    fun matches(reply: String): Boolean = read(reply) == expected

    /** The colour names a reply reads back to, or null when the count or a name does not fit. */
    fun read(reply: String): List<String>? {
        val parts = reply.trim()
            .replace("", ",")
            .split(",")
            .map { it.trim().removeSuffix("") }
        if (parts.size != cells.size) return null
        return parts.map { aliases[it.lowercase(Locale.ROOT)] ?: return null }
    }

    /** A PNG of the nine cells, 64 pixels square each, built by hand. */
    fun png(): ByteArray {
        val rows = ByteArrayOutputStream()
        DeflaterOutputStream(rows).use { deflate ->
            for (y in 0 until 192) {
                deflate.write(0)
                for (x in 0 until 192) {
                    val colour = palette[cells[(y / 64) * 3 + x / 64]]
                    deflate.write(colour ushr 16 and 0xFF)
                    deflate.write(colour ushr 8 and 0xFF)
                    deflate.write(colour and 0xFF)
                }
            }
        }
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { png ->
            png.write(byteArrayOf())
            png.pngChunk("", ByteArrayOutputStream().let {
                DataOutputStream(it).use { header ->
                    header.writeInt(192)
                    header.writeInt(192)
                    header.write(byteArrayOf())
                }
                it.toByteArray()
            })
            png.pngChunk("IDAT", rows.toByteArray())
            png.pngChunk("IEND", ByteArray(0))
        }
        return output.toByteArray()
    }

    private fun DataOutputStream.pngChunk(tag: String, data: ByteArray) {
        val name = tag.toByteArray(Charsets.US_ASCII)
        writeInt(data.size)
        write(name)
        write(data)
        val crc = CRC32()
        crc.update(name)
        crc.update(data)
        writeInt(crc.value.toInt())
    }

    private val names = listOf("", "", "", "", "", "")

    private val aliases = mapOf(
        "" to "", "red" to "",
        "" to "", "green" to "",
        "" to "", "blue" to "",
        "" to "", "yellow" to "",
        "" to "", "black" to "",
        "" to "", "white" to "",
    )

    private val palette = intArrayOf()

    private val cells: IntArray = IntArray(9) { random.nextInt(palette.size) }.also {
        // The second cell always differs from the first.
        it[1] = (it[0] + 1 + random.nextInt(palette.size - 1)) % palette.size
    }

    companion object {
        const val PROMPT = "图片是三行三列色块。请按从上到下、每行从左到右的顺序，用文字块只写九个颜色名称，以英文逗号分隔。颜色从红、绿、蓝、黄、黑、白中选择。"
    }
}
