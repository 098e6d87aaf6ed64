/*
 * Renders a bundled Markdown user guide as a scrollable help screen, with a row of chips that
 * scroll to anchored sections. The guide is read once from assets and parsed two ways: parseHelp
 * turns it into HelpLine records for rendering, and helpSections builds the contents list. Both
 * derive a section's anchor from an explicit "{#id}" marker or, failing that, from the plain
 * title, so each chip's target matches a rendered line. Every line is split by helpInlineCode into
 * plain, bold and code spans, and RichLine draws code spans as measured inline placeholders. A
 * jump attaches one BringIntoViewRequester to the line whose anchor equals the pending anchor,
 * then asks it to scroll.
 */
package cn.pririvo.aitutor.help

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.navigation.ScreenChrome
import cn.pririvo.aitutor.navigation.ScreenTitle

private const val ANCHOR_OPEN = "{#"
private const val ANCHOR_CLOSE = "}"

/** In-app help reader for the bundled user guide, optionally scrolled to [initialAnchor]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
public fun HelpScreen(initialAnchor: String? = null, copy: UiCopy, onBack: () -> Unit): Unit {
    val context = LocalContext.current
    // A missing or unreadable asset becomes an empty string, which parses to no lines, so the
    // load-failed message is shown instead of the guide.
    val markdown = remember {
        runCatching { context.assets.open("help/user-guide.md").bufferedReader().use { it.readText() } }.getOrDefault("")
    }
    val lines = remember { parseHelp(markdown) }
    val sections = remember { helpSections(markdown) }
    // Reset whenever initialAnchor changes; chip taps overwrite it afterwards.
    val pendingAnchor = remember(initialAnchor) { mutableStateOf(initialAnchor) }
    // Bumped on every chip tap, so tapping the same chip twice restarts the effect even though
    // pendingAnchor does not change.
    val jumpCount = remember { mutableStateOf(0) }
    val anchorRequester = remember { BringIntoViewRequester() }
    // An anchor that no parsed line carries never triggers a scroll.
    val targetExists = lines.any { it.anchor == pendingAnchor.value }
    LaunchedEffect(pendingAnchor.value, targetExists, jumpCount.value) {
        if (pendingAnchor.value != null && targetExists) {
            // Waits one frame so the requester modifier, attached below to the target line, is
            // laid out before bringIntoView runs.
            withFrameNanos { }
            anchorRequester.bringIntoView()
        }
    }
    ScreenChrome(title = copy.get("help.title"), onBack = onBack)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp).testTag("help-screen"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ScreenTitle(copy.get("help.title"), null)
        if (lines.isEmpty()) Text(copy.get("help.loadFailed")) else {
            if (sections.isNotEmpty()) HelpToc(sections) { pendingAnchor.value = it; jumpCount.value++ }
            lines.forEach { line ->
                HelpLineView(
                    line = line,
                    modifier = if (line.anchor == pendingAnchor.value) Modifier.bringIntoViewRequester(anchorRequester) else Modifier,
                )
            }
        }
    }
}

/** Labels shown in the table of contents, one per section. */
public fun helpTocLabels(sections: List<HelpSection>): List<String> = sections.map { it.title }

/** Extracts `## ` sections with their `{#anchor}` id, falling back to the plain title as id. */
public fun helpSections(markdown: String): List<HelpSection> = markdown.lines().mapNotNull { raw ->
    val trimmed = raw.trim()
    // Only level-two headings qualify; "### " lines fail this test because their third character
    // is '#'.
    if (!trimmed.startsWith("## ")) return@mapNotNull null
    val (title, anchor) = splitAnchor(trimmed.removePrefix("## "))
    // For example, "## **Setup** {#setup}" yields title "Setup" and anchor "setup", while "##
    // `Login`" yields "Login" for both; headings that are empty after stripping are dropped.
    plain(title).takeIf(String::isNotEmpty)?.let { label -> HelpSection(label, anchor ?: label) }
}

/**
 * Splits a trailing "{#id}" marker off a line, using the last "{#": "Quick start {#start}" gives
 * ("Quick start", "start"), "Title {#}" gives ("Title", null), and a line without the marker comes
 * back unchanged with null.
 */
private fun splitAnchor(line: String): Pair<String, String?> {
    if (!line.endsWith(ANCHOR_CLOSE)) return line to null
    val open = line.lastIndexOf(ANCHOR_OPEN)
    if (open < 0) return line to null
    val anchor = line.substring(open + ANCHOR_OPEN.length, line.length - 1)
    return line.substring(0, open).trim() to anchor.ifEmpty { null }
}

/**
 * Removes every bold marker and backtick, paired or not, then trims.
 */
private fun plain(text: String): String = text.replace("**", "").replace("`", "").trim()

/** Parses the bundled guide into line/section records for rendering. */
public fun parseHelp(markdown: String): List<HelpLine> {
    val rows = markdown.lines().map(String::trim)
    val out = mutableListOf<HelpLine>()
    // True at the start and after each blank row; it stops a text row that follows a blank row
    // from joining the previous record.
    var atFirstContent = true
    var i = 0
    while (i < rows.size) {
        val row = rows[i]
        if (row.isEmpty()) {
            i++
            atFirstContent = true
            continue
        }
        val (content, anchor) = splitAnchor(row)
        // The anchor is split off first, so a question such as "**Why?** {#why}" can still carry
        // an anchor.
        val qa = helpQaBlock(content, rows.getOrNull(i + 1).orEmpty())
        if (qa != null) {
            val answer = StringBuilder(qa.answer)
            // Skips the question row and the first answer row, then appends the following
            // non-blank rows with no separator until a blank row; a QA record is therefore always
            // followed by a blank row or the end, and nothing joins it.
            i += 2
            while (i < rows.size && rows[i].isNotEmpty()) {
                answer.append(rows[i])
                i++
            }
            out += HelpLine(HelpLineKind.QA, qa.question, anchor, answer.toString())
            atFirstContent = false
            continue
        }
        val line = when {
            content.startsWith("### ") -> HelpLine(HelpLineKind.SUBSECTION, content.removePrefix("### ").trim(), anchor)
            // Without an explicit anchor, the plain title becomes the anchor, matching
            // helpSections so that chips can find this line.
            content.startsWith("## ") -> HelpLine(HelpLineKind.SECTION, content.removePrefix("## ").trim(), anchor ?: plain(content.removePrefix("## ")).ifEmpty { null })
            content.startsWith("# ") -> HelpLine(HelpLineKind.TITLE, content.removePrefix("# ").trim(), anchor)
            // The regex is anchored, so only rows that start with "-" or "*" followed by
            // whitespace match; "**bold**" does not, because its second character is not
            // whitespace.
            content.contains(BULLET) -> HelpLine(HelpLineKind.BULLET, content.replaceFirst(BULLET, "").trim(), anchor)
            // A step keeps its number in the text.
            content.contains(STEP) -> HelpLine(HelpLineKind.STEP, content.trim(), anchor)
            else -> HelpLine(HelpLineKind.TEXT, content.trim(), anchor)
        }
        val previous = out.lastOrNull()
        // Text continuing a non-heading line without a blank line in between joins that line.
        if (!atFirstContent && line.kind == HelpLineKind.TEXT && previous != null && previous.kind != HelpLineKind.TITLE &&
            previous.kind != HelpLineKind.SECTION && previous.kind != HelpLineKind.SUBSECTION
        ) {
            // Rows are concatenated with no separator, so "Tap the" followed by "button" becomes
            // "Tap thebutton"; the joined row's own anchor is not kept.
            out[out.lastIndex] = previous.copy(text = previous.text + line.text)
        } else {
            out += line
        }
        atFirstContent = false
        i++
    }
    return out
}

/** Splits a line into plain, bold (`**...**`) and inline-code (`` `...` ``) spans. */
public fun helpInlineCode(line: String): List<HelpSpan> {
    val spans = mutableListOf<HelpSpan>()
    val plain = StringBuilder()
    fun flushPlain() {
        if (plain.isNotEmpty()) {
            spans += HelpSpan.Text(plain.toString())
            plain.clear()
        }
    }
    var index = 0
    while (index < line.length) {
        // For a closed "**" pair, the inner text is parsed recursively: plain parts become Strong,
        // and code stays Code. "Press **save `x`**" gives Text("Press "), Strong("save "),
        // Code("x"). An unclosed "**" falls through and is copied as plain characters.
        if (line.startsWith("**", index)) {
            val end = line.indexOf("**", index + 2)
            if (end >= 0) {
                flushPlain()
                helpInlineCode(line.substring(index + 2, end)).forEach { span ->
                    when (span) {
                        is HelpSpan.Code -> spans += span
                        is HelpSpan.Strong -> spans += span
                        is HelpSpan.Text -> spans += HelpSpan.Strong(span.text)
                    }
                }
                // Because end is the first "**" after the opener, bold runs never nest, and "****"
                // produces no span at all.
                index = end + 2
                continue
            }
        }
        if (line[index] != '`') {
            plain.append(line[index])
            index++
            continue
        }
        val end = line.indexOf('`', startIndex = index + 1)
        // An unmatched backtick is kept as a literal character.
        if (end < 0) {
            plain.append('`')
            index++
            continue
        }
        flushPlain()
        // "``" yields an empty Code span.
        spans += HelpSpan.Code(line.substring(index + 1, end))
        index = end + 1
    }
    flushPlain()
    return spans
}

/** Recognizes a Q&A unit: a bold question line followed by a non-empty answer line. */
public fun helpQaBlock(line: String, next: String): HelpQa? {
    val trimmed = line.trim()
    // Requiring a length above 4 rejects "****" and shorter, which have no question text.
    if (!trimmed.startsWith("**") || !trimmed.endsWith("**") || trimmed.length <= 4) return null
    val question = trimmed.substring(2, trimmed.length - 2)
    // Rejects rows with several bold runs, e.g. "**a** or **b**", whose inner text still contains
    // "**".
    if (question.contains("**") || question.isBlank()) return null
    val answer = next.trim()
    // A blank next row means no answer follows, so the row is parsed as an ordinary line.
    if (answer.isEmpty()) return null
    return HelpQa(question, answer)
}

/**
 * Wraps one chip per section onto as many rows as needed; a tap passes the section's anchor to
 * onJump, and each chip's test tag embeds that anchor.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HelpToc(sections: List<HelpSection>, onJump: (String) -> Unit): Unit = FlowRow(
    Modifier.fillMaxWidth().testTag("help-toc"),
    horizontalArrangement = Arrangement.spacedBy(7.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp),
) { sections.forEach { section -> AssistChip({ onJump(section.anchor) }, { Text(section.title) }, Modifier.testTag("help-toc-${section.anchor}")) } }

@Composable
private fun HelpLineView(line: HelpLine, modifier: Modifier = Modifier) {
    // The caller's modifier, which may carry the scroll requester, comes first; the section tag is
    // added only to anchored lines.
    val anchorModifier = modifier.then(line.anchor?.let { Modifier.testTag("help-section-$it") } ?: Modifier)
    if (line.kind == HelpLineKind.QA) { QaBlock(line, anchorModifier); return }
    val style = when (line.kind) {
        HelpLineKind.TITLE -> MaterialTheme.typography.headlineSmall
        HelpLineKind.SECTION -> MaterialTheme.typography.titleLarge
        HelpLineKind.SUBSECTION -> MaterialTheme.typography.titleMedium
        else -> MaterialTheme.typography.bodyLarge
    }
    val bold = line.kind == HelpLineKind.TITLE || line.kind == HelpLineKind.SECTION ||
        line.kind == HelpLineKind.SUBSECTION
    // The prefix is added before span parsing, so it becomes part of the first plain span.
    val prefix = if (line.kind == HelpLineKind.BULLET) "· " else ""
    RichLine(helpInlineCode(prefix + line.text), style, bold, anchorModifier)
}

/** A Q&A block: bold question title above a normal-weight answer, spans rendered by [RichLine]. */
@Composable
private fun QaBlock(line: HelpLine, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().testTag("help-qa"), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The question is drawn as raw text without span parsing, while the answer goes through
        // helpInlineCode.
        Text(line.text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        RichLine(helpInlineCode(line.answer.orEmpty()), MaterialTheme.typography.bodyLarge, bold = false)
    }
}

/** One text line made of rich spans. Plain text stays one native [Text]; spans render code chips. */
@Composable
private fun RichLine(
    spans: List<HelpSpan>,
    style: TextStyle,
    bold: Boolean,
    modifier: Modifier = Modifier,
) {
    // The fast path applies only to exactly one Text span; an empty list, a lone Strong span or a
    // lone Code span takes the annotated path.
    val onlyText = spans.singleOrNull() as? HelpSpan.Text
    if (onlyText != null) {
        Text(onlyText.text, modifier, style = style, fontWeight = if (bold) FontWeight.Bold else null)
        return
    }
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val codeStyle = style.copy(fontFamily = FontFamily.Monospace)
    val codeBackground = MaterialTheme.colorScheme.surfaceContainerHighest
    val codeShape = MaterialTheme.shapes.extraSmall
    // Padding is rounded to whole pixels so it can be added to the measured pixel size below.
    val padH = with(density) { CODE_PADDING.roundToPx() }
    val padV = with(density) { CODE_PADDING_VERTICAL.roundToPx() }
    val inlineContent = mutableMapOf<String, InlineTextContent>()
    val rich = buildAnnotatedString {
        spans.forEachIndexed { index, span ->
            when (span) {
                is HelpSpan.Text -> withStyle(SpanStyle(fontWeight = if (bold) FontWeight.Bold else null)) { append(span.text) }
                is HelpSpan.Strong -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(span.text) }
                is HelpSpan.Code -> {
                    // The id includes the span index, so two code spans with the same text in one
                    // line get separate inline entries.
                    val id = "help-code-$index"
                    // Measured in monospace so the placeholder fits the chip. For example, a 40 px
                    // wide text with 4 dp padding at density 2 gives padH 8, so the width is 40 +
                    // 16 = 56 px, then converted to sp.
                    val measured = measurer.measure(AnnotatedString(span.text), codeStyle)
                    inlineContent[id] = InlineTextContent(
                        Placeholder(
                            width = with(density) { (measured.size.width + padH * 2).toSp() },
                            height = with(density) { (measured.size.height + padV * 2).toSp() },
                            placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
                        ),
                    ) {
                        Text(
                            span.text,
                            Modifier.background(codeBackground, codeShape).padding(CODE_PADDING, CODE_PADDING_VERTICAL).testTag("help-code"),
                            style = codeStyle,
                        )
                    }
                    // The code text is passed as the alternate text for the placeholder.
                    appendInlineContent(id, span.text)
                }
            }
        }
    }
    Text(rich, modifier, inlineContent = inlineContent, style = style)
}

private val BULLET = Regex("^[-*]\\s+")
/**
 * A step is one or more digits followed by "." or "、" and then whitespace.
 */
private val STEP = Regex("^\\d+[.、]\\s+")
/**
 * The same padding sizes both the placeholder and the chip's real padding, which keeps the
 * reserved space and the drawn chip in step.
 */
private val CODE_PADDING = 4.dp
private val CODE_PADDING_VERTICAL = 1.dp
