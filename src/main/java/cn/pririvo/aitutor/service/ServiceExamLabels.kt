/*
 * Stores exam-screen label content as composable lambdas created once per object, so the same
 * instance is passed on every recomposition; each lambda reads its string resource only when
 * invoked.
 */
package cn.pririvo.aitutor.service

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import cn.pririvo.aitutor.R

/**
 * Singleton lambdas for the exam screen's button labels and dialog content.
 */
internal object ServiceExamLabels {
    val submitButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.service_exam_submit))
    }
    val submitTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.service_exam_submit))
    }
    val keepWorkingButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.service_exam_keep_working))
    }
    /**
     * Has no RowScope receiver, so it fits slots typed as a plain composable lambda.
     */
    val confirmLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.service_exam_confirm))
    }
}
