/*
 * Subject router that answers "UNKNOWN" for every request without inspecting it.
 */
package cn.pririvo.aitutor.core.tutoring

internal object UnknownSubjectRouter : SubjectRouter {
    override suspend fun classify(request: SubjectRouteRequest): String = "UNKNOWN"
}
