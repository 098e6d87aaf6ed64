/*
 * One decoded draft: its mode, top-level blocks and titled block sections.
 */
package cn.pririvo.aitutor.service

import cn.pririvo.aitutor.skill.api.ContentBlock

data class DisplayDraft(val mode: String, val blocks: List<ContentBlock>, val sections: List<Pair<String, List<ContentBlock>>>)
