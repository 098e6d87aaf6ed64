/*
 * Declares a suspending call that turns one model request into a reply.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.models.ModelReply
import cn.pririvo.aitutor.core.models.ModelRequest

interface TeachingModel {
  suspend fun complete(request: ModelRequest): ModelReply
}
