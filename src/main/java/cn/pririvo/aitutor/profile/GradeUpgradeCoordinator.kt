/*
 * Moves a workspace's learner up a grade when GradeAdvanceRules reports a school-year boundary as
 * due. It writes the target grade through ProfileRepository using the revision read at the start,
 * then builds a notice from the dictionary. Each notice is stored in memory with its school-year
 * start, so undo can write the original grade back with that same year. lastNotice keeps the most
 * recent notice.
 */
package cn.pririvo.aitutor.profile

import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.profile.GradeAdvance
import cn.pririvo.aitutor.core.profile.GradeAdvanceRules
import java.time.LocalDate

/**
 * 自动升年级协调器：集中管理年级自动晋升与撤销的处理逻辑。
 */
internal class GradeUpgradeCoordinator(
    private val profiles: ProfileRepository,
    private val copy: UiCopy,
    // 可注入时钟，默认为系统日期
    private val today: () -> LocalDate = { LocalDate.now() },
) {
    // Keys use data-class equality, so notices with equal from, to and message share one entry.
    // The map exists only in this instance and is never cleared.
    private val upgradeYears = mutableMapOf<GradeUpgradeNotice, Int>()

    // 最近一次晋升公示
    var lastNotice: GradeUpgradeNotice? = null

    /**
     * 按规则跨越新学年边界时自动晋升年级。返回本次晋升的公示，没发生返回 null。
     */
    fun reconcile(workspaceId: String): GradeUpgradeNotice? {
        val record = profiles.profileRecord(workspaceId)
        val learner = profiles.context(record)
        val today = today()
        val schoolYearStart = GradeAdvanceRules.schoolYearStart(today)
        val upgrade = GradeAdvanceRules.due(
            GradeAdvance(learner.stage, learner.grade),
            learner.schoolSystem,
            profiles.gradeAnchor(workspaceId),
            today,
        ) ?: return null
        // The write passes the revision read before the rules ran, together with today and the
        // school-year start.
        try {
            profiles.reviseGrade(
                workspaceId,
                upgrade.to.stage,
                upgrade.to.grade,
                record.ref.revision,
                today,
                schoolYearStart,
            )
        } catch (e: IllegalArgumentException) {
            // 写入失败时，若已处于目标年级或记录已被其他写入方修改，视为已同步，不再抛出。
            val latest = profiles.profileRecord(workspaceId)
            // An upgrade counts as already applied only if the current grade equals the target and
            // the anchor's autoUpgradeYear equals this school-year start.
            val alreadyUpgraded = profiles.currentGrade(workspaceId) == upgrade.to &&
                profiles.gradeAnchor(workspaceId).autoUpgradeYear == schoolYearStart
            val revisionChanged = latest.ref.revision != record.ref.revision
            // This path returns null, so no notice is built, lastNotice stays unchanged and
            // upgradeYears is not updated.
            if (alreadyUpgraded || revisionChanged) return null
            throw e
        }
        val notice = GradeUpgradeService.notice(upgrade, copy)
        upgradeYears[notice] = schoolYearStart
        lastNotice = notice
        return notice
    }

    /** 撤销晋升：恢复到公示中的原年级，沿用晋升时记录的学年。 */
    fun undo(workspaceId: String, notice: GradeUpgradeNotice) {
        // If this coordinator did not produce the notice, the year falls back to the anchor's
        // current autoUpgradeYear.
        val year = upgradeYears[notice] ?: profiles.gradeAnchor(workspaceId).autoUpgradeYear
        profiles.reviseGrade(workspaceId, notice.from.stage, notice.from.grade, profiles.profileRecord(workspaceId).ref.revision, today(), year)
    }
}
