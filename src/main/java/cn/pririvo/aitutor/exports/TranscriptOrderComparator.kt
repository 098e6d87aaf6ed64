package cn.pririvo.aitutor.exports

import java.util.Comparator

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Sorts JSON objects by their integer "order" field, smallest first. A missing field throws
 * NullPointerException.
 */
class TranscriptOrderComparator : Comparator<JsonElement> {
    override fun compare(a: JsonElement, b: JsonElement): Int {
        val aa = a.jsonObject["order"]!!.jsonPrimitive.int
        val bb = b.jsonObject["order"]!!.jsonPrimitive.int
        return compareValues(aa, bb)
    }
}
