/*
 * Names the review states that review rows map stored levels onto.
 */
package cn.pririvo.aitutor.review

enum class ReviewRowKind {
    UNKNOWN,
    EXPLAINED,
    ASSISTED,
    INDEPENDENT,
    CONSOLIDATED,
    MASTERED,
    WRONG,
}
