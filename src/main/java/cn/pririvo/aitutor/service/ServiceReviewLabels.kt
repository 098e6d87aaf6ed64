/*
 * Provides review-page texts as composable lambdas built once, each showing one string resource
 * looked up at composition time. Two receiver shapes appear: plain lambdas for slots taking () ->
 * Unit and RowScope lambdas for button content.
 */
package cn.pririvo.aitutor.service

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import cn.pririvo.aitutor.R

/**
 * Singleton lambdas for ServiceReviewPage's labeled content and RowScope button
 * labels.
 */
internal object ServiceReviewLabels {
    /**
     * Plain composable lambda, usable as a label slot without a row receiver.
     */
    val knowledgeLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.service_review_knowledge))
    }

    val reviewExamLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.service_review_exam))
    }

    /**
     * Shows the same string as retryButtonLabel below; the two differ only by name.
     */
    val retryOutlinedButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.service_review_retry))
    }

    val allSubjectsLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.service_review_all_subjects))
    }

    val generateExamButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.service_review_exam_generate))
    }

    val backButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.service_review_back))
    }

    val practiceButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.service_review_practice))
    }

    val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.service_review_retry))
    }
}
