package cn.pririvo.aitutor.core.models

import kotlinx.serialization.Serializable

/**
 * ModelRole distinguishes the two model roles:
 * - [SOLVER] — the text-reasoning solver.
 * - [VISION] — the model that reads task images.
 */
@Serializable enum class ModelRole { VISION, SOLVER }
