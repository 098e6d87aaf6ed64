/*
 * Streams an 8-bit RGBA PNG without holding the whole image in memory. The constructor writes the
 * signature and IHDR. writeRgbaRows prefixes each row with a filter byte and feeds it to one
 * Deflater, emitting an IDAT chunk whenever compressed bytes come out. finish drains the deflater
 * and writes IEND, and it is allowed only after exactly height rows. close releases the deflater
 * but leaves the caller's stream open.
 */
package cn.pririvo.aitutor.exports

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater

class PngRowWriter(output: OutputStream, private val width: Int, private val height: Int) : AutoCloseable {
    private val out = DataOutputStream(output)
    private val compressed = ByteArray(64 * 1024)
    // Filter type "None" prefixed to every scanline
    private val filter = byteArrayOf(0)
    private var rowsWritten = 0
    private var finished = false

    init {
        // The cap on width keeps the row byte count width * 4 within Int range.
        require(width > 0 && height > 0 && width <= Int.MAX_VALUE / 4)
        // PNG file signature
        out.writeLong(-8552249625308161526L)
        chunk("IHDR", ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use {
                it.writeInt(width); it.writeInt(height)
                // 8 bits per channel, RGBA, default compression/filter, no interlace
                it.write(byteArrayOf(8, 6, 0, 0, 0))
            }
        }.toByteArray())
    }

    private val deflater = Deflater(Deflater.DEFAULT_COMPRESSION)

    fun writeRgbaRows(rows: ByteArray, rowCount: Int) {
        check(!finished && !closed)
        // The sizes are compared as Long to avoid overflow. For width 100 and rowCount 3, rows
        // must hold exactly 1200 bytes.
        require(rowCount > 0 && rowsWritten.toLong() + rowCount <= height && rows.size.toLong() == width.toLong() * 4L * rowCount)
        repeat(rowCount) { row ->
            feed(filter, 0, 1)
            // Row 2 of a width-100 batch starts at offset 800.
            feed(rows, row * width * 4, width * 4)
            rowsWritten += 1
        }
    }

    private fun feed(data: ByteArray, offset: Int, length: Int) {
        deflater.setInput(data, offset, length)
        // Deflater output arrives in bursts of up to 64 KiB. Each burst becomes its own IDAT
        // chunk, which decoders join back together.
        while (!deflater.needsInput()) {
            val written = deflater.deflate(compressed)
            if (written > 0) chunk("IDAT", compressed.copyOf(written))
        }
    }

    fun finish() {
        check(!closed && !finished && rowsWritten == height) { "PNG row count mismatch" }
        deflater.finish()
        while (!deflater.finished()) {
            val written = deflater.deflate(compressed)
            if (written > 0) chunk("IDAT", compressed.copyOf(written))
        }
        chunk("IEND", ByteArray(0)); out.flush(); finished = true
    }

    private fun chunk(type: String, bytes: ByteArray) {
        val name = type.toByteArray(Charsets.US_ASCII)
        val crc = CRC32().apply { update(name); update(bytes) }
        // The CRC covers the type and data bytes but not the length field.
        out.writeInt(bytes.size); out.write(name); out.write(bytes); out.writeInt(crc.value.toInt())
    }

    private var closed = false
    /**
     * A repeated close does nothing, and any later write or finish fails its check.
     */
    override fun close() { if (!closed) { closed = true; deflater.end() } }
}

internal fun validatePng(file: File, width: Int, height: Int) {
    DataInputStream(file.inputStream().buffered()).use { input ->
        require(input.readLong() == 0x89504e470d0a1a0aUL.toLong())
        var sawHeader = false
        var sawImageData = false
        var sawEnd = false
        val buffer = ByteArray(64 * 1024)
        while (!sawEnd) {
            val length = input.readInt()
            // Lengths are read as signed ints, so this also rejects negative values; chunks longer
            // than 65,536 bytes are refused.
            require(length in 0..65_536)
            val type = ByteArray(4).also(input::readFully)
            val name = String(type, Charsets.US_ASCII)
            // Per PNG, the CRC covers the chunk type and data but not the length field.
            val crc = CRC32().apply { update(type) }
            require(sawHeader || name == "IHDR")
            var remaining = length
            while (remaining > 0) {
                val read = minOf(buffer.size, remaining)
                input.readFully(buffer, 0, read)
                crc.update(buffer, 0, read)
                if (name == "IHDR") {
                    // Thirteen bytes always fit in one buffer read, so the whole header is parsed
                    // in a single pass.
                    require(!sawHeader && length == 13)
                    // Width and height must match; 8-bit RGBA, default compression, filter and no interlace.
                    DataInputStream(buffer.inputStream(0, read)).use { ihdr ->
                        require(
                            ihdr.readInt() == width &&
                                ihdr.readInt() == height &&
                                ihdr.readByte().toInt() == 8 &&
                                ihdr.readByte().toInt() == 6 &&
                                ihdr.readByte().toInt() == 0 &&
                                ihdr.readByte().toInt() == 0 &&
                                ihdr.readByte().toInt() == 0,
                        )
                    }
                    sawHeader = true
                }
                remaining -= read
            }
            require(input.readInt() == crc.value.toInt()) { "PNG CRC mismatch" }
            when (name) {
                "IHDR" -> require(sawHeader)
                "IDAT" -> { require(length > 0); sawImageData = true }
                "IEND" -> { require(length == 0 && sawImageData); sawEnd = true }
                else -> error("Unexpected PNG chunk")
            }
        }
        // Nothing may follow IEND.
        require(input.read() == -1)
    }
}
