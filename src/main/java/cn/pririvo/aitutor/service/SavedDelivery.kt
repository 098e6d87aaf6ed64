/*
 * Immutable record of a saved delivery's text, teacher, bill and creation time.
 */
package cn.pririvo.aitutor.service

data class SavedDelivery(
    val id: String,
    val text: String,
    val teacherId: String,
    val createdAt: String,
    val billId: String
)
