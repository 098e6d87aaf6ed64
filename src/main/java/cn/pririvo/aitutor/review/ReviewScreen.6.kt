/*
 * Adds a way to flip a flashcard between its front and back.
 */
package cn.pririvo.aitutor.review

/**
 * Any side other than FRONT maps to FRONT.
 */
private val FlashcardSide.next: FlashcardSide
    get() = if (this == FlashcardSide.FRONT) FlashcardSide.BACK else FlashcardSide.FRONT
