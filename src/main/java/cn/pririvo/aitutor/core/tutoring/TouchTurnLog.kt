package cn.pririvo.aitutor.core.tutoring

/** Where each touch turn's line goes. */
fun interface TouchTurnLog {
  /**
   * Receives each line as-is; any prefix is the implementation's to add, as STDOUT does.
   */
  fun log(line: String)

  companion object {
    /** Prepended to every line [STDOUT] writes. */
    const val PREFIX = "[aitutor.turn]"

    /** Writes each line to stdout behind [PREFIX]. */
    val STDOUT = TouchTurnLog { println("$PREFIX $it") }

    /** Discards every line. */
    val NO_OP = TouchTurnLog { }
  }
}
