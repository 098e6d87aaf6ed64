/*
 * Exception whose message is the stage's name, optionally carrying a rejected public body.
 */
package cn.pririvo.aitutor.core.models

class ReplyDiagnostic(
    val stage: ReplyFailureStage,
    val rejectedPublicBody: String? = null,
) : Exception(stage.name)
