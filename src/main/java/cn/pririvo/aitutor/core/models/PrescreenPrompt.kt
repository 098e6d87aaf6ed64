package cn.pririvo.aitutor.core.models

import cn.pririvo.aitutor.skill.packages.TeachingBundle

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Key of the intent classification prompt in the bundle's `prompts` template. */
const val INTENT_CLASSIFY_PROMPT = "intent.classify"

/** Key of the formula screen prompt in the bundle's `prompts` template. */
const val FORMULA_SCREEN_PROMPT = "formula.screen"

/**
 * The prescreen system prompt composed from the bundle's `prompts` template:
 * the [INTENT_CLASSIFY_PROMPT] text, followed by the [FORMULA_SCREEN_PROMPT]
 * text when present. Null when the template or the intent prompt is missing,
 * not a string, or blank.
 */
internal fun prescreenSystemPrompt(bundle: TeachingBundle): String? {
    val prompts = bundle.templates["prompts"] as? JsonObject ?: return null
    val classify = prompts.text(INTENT_CLASSIFY_PROMPT) ?: return null
    // The formula prompt is optional, so when it is missing the intent prompt is returned alone.
    val screen = prompts.text(FORMULA_SCREEN_PROMPT) ?: return classify
    // The two prompts are separated by one blank line.
    return "$classify\n\n$screen"
}

private fun JsonObject.text(key: String): String? {
    val primitive = this[key] as? JsonPrimitive ?: return null
    if (!primitive.isString) return null
    // A whitespace-only string counts as missing, so a blank intent prompt makes the whole result
    // null.
    return primitive.content.takeIf(String::isNotBlank)
}
