package cn.pririvo.aitutor.exports

import java.util.Comparator

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Sorts JSON objects by their integer "order" field, smallest first. A non-JSON element throws
 * ClassCastException, and a missing field throws NullPointerException.
 */
class TranscriptOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aa = (a as JsonElement).jsonObject["order"]!!.jsonPrimitive.int
        val bb = (b as JsonElement).jsonObject["order"]!!.jsonPrimitive.int
        return compareValues(aa, bb)
    }
}
