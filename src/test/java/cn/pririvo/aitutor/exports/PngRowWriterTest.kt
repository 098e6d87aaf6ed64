/*
 * Tests PngRowWriter, which streams a PNG of fixed width and height from RGBA rows. It also tests
 * validatePng, which checks a written file against an expected size and its chunk CRCs. ImageIO
 * decodes the output so pixels can be read back.
 */
package cn.pririvo.aitutor.exports

import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PngRowWriterTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Writes each byte array as one row and then finishes, so the height defaults to the number of
     * rows given.
     */
    private fun write(file: File, width: Int, rows: List<ByteArray>, height: Int = rows.size) =
        file.outputStream().use { out ->
            PngRowWriter(out, width, height).use { writer ->
                rows.forEach { writer.writeRgbaRows(it, 1) }
                writer.finish()
            }
        }

    @Test
    fun rowsBecomeAValidRgbaPng() {
        val file = folder.newFile("rows.png")
        // Row 0: opaque red, half-transparent green; row 1: blue, white.
        write(file, 2, listOf(
            byteArrayOf(-1, 0, 0, -1, 0, -1, 0, 0x80.toByte()),
            byteArrayOf(0, 0, -1, -1, -1, -1, -1, -1),
        ))
        validatePng(file, 2, 2)
        val image = ImageIO.read(file)
        assertEquals(0xFFFF0000.toInt(), image.getRGB(0, 0))
        // getRGB returns ARGB, so the half alpha 0x80 lands in the top byte.
        assertEquals(0x8000FF00.toInt(), image.getRGB(1, 0))
        assertEquals(0xFF0000FF.toInt(), image.getRGB(0, 1))
        // Opaque white is 0xFFFFFFFF, which as an Int is -1.
        assertEquals(-1, image.getRGB(1, 1))
    }

    @Test
    fun writerAndValidatorRefuseWrongShapes() {
        val file = folder.newFile("short.png")
        file.outputStream().use { out ->
            PngRowWriter(out, 1, 2).use { writer ->
                writer.writeRgbaRows(ByteArray(4), 1)
                // A row count short of the height cannot finish, and a row of the wrong size is refused.
                assertThrows(IllegalStateException::class.java) { writer.finish() }
                // Width 1 needs 4 bytes per row, so 8 bytes for one row is refused.
                assertThrows(IllegalArgumentException::class.java) { writer.writeRgbaRows(ByteArray(8), 1) }
            }
        }
        val good = folder.newFile("good.png")
        write(good, 1, listOf(ByteArray(4), ByteArray(4)))
        assertThrows(IllegalArgumentException::class.java) { validatePng(good, 1, 3) }
        // A flipped byte inside a chunk breaks its CRC.
        val bytes = good.readBytes().also { it[42] = (it[42] + 1).toByte() }
        val broken = folder.newFile("broken.png").apply { writeBytes(bytes) }
        assertThrows(IllegalArgumentException::class.java) { validatePng(broken, 1, 2) }
    }
}
