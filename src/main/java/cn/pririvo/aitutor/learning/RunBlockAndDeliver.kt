package cn.pririvo.aitutor.learning

private suspend fun runBlockAndDeliver(
    block: suspend () -> Unit,
    keepAlive: Boolean,
    deliver: Boolean,
    model: LearningViewModel,
) {
    block()
    if (keepAlive && deliver && model.solverReady()) {
        model.deliverTurn()
    }
    // Metadata is written even without delivery, but not when block throws.
    model.writeTaskMetadata()
}
