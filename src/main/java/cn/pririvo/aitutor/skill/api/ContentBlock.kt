package cn.pririvo.aitutor.skill.api

/** One block of teaching content: wire JSON `{"type":"text"|"math"|"image"|"table", ...}`. */
sealed class ContentBlock {
    data class Text(val markdown: String) : ContentBlock()

    data class Math(val latex: String, val display: Boolean) : ContentBlock()

    data class Image(val assetId: String, val caption: String) : ContentBlock()

    data class Table(val headers: List<String>, val rows: List<List<String>>) : ContentBlock()
}

data class ContentBundle(val blocks: List<ContentBlock>)
