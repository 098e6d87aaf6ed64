package cn.pririvo.aitutor.exports

import java.io.DataInputStream
import java.io.File
import java.util.zip.CRC32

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
