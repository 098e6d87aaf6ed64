/*
 * Copies a pending grade-upgrade notice into the last-notice state; a null notice leaves the
 * previous one in place.
 */
package cn.pririvo.aitutor.navigation

import androidx.compose.runtime.MutableState

import cn.pririvo.aitutor.profile.GradeUpgradeNotice

/** 存在升级提示时，将其记录为最近一次提示。 */
internal suspend fun syncLastNotice(
    upgradeNotice: MutableState<GradeUpgradeNotice?>,
    lastNotice: MutableState<GradeUpgradeNotice?>,
) {
    upgradeNotice.value?.let { lastNotice.value = it }
}
