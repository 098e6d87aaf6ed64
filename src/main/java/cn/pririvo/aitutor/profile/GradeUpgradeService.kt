/*
 * Builds the user-facing notice for a GradeUpgrade by copying both grades and formatting the
 * message once from the dictionary.
 */
package cn.pririvo.aitutor.profile

import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.profile.GradeUpgrade

internal object GradeUpgradeService {
    /**
     * The message uses only the target stage and grade; the source grade is kept so the change can
     * be undone.
     */
    fun notice(upgrade: GradeUpgrade, copy: UiCopy): GradeUpgradeNotice {
        return GradeUpgradeNotice(
            upgrade.from,
            upgrade.to,
            copy.format(
                "shell.upgrade.title",
                "stage" to stageLabel(copy, upgrade.to.stage),
                "grade" to chineseNumeral(copy, upgrade.to.grade),
            ),
        )
    }
}
