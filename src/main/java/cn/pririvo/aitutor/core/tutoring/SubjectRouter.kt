/*
 * Suspending classifier that turns a route request into a label string.
 */
package cn.pririvo.aitutor.core.tutoring

interface SubjectRouter {
    suspend fun classify(request: SubjectRouteRequest): String
}
