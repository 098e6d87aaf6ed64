/*
 * Adapts a ServiceViewModel into a zero-argument function reference; invoking it casts the
 * receiver back and calls logout.
 */
package cn.pririvo.aitutor.service

import kotlin.jvm.internal.FunctionReferenceImpl

private class ClosedAccountLogoutAction(receiver: ServiceViewModel) :
    FunctionReferenceImpl(0, receiver, ServiceViewModel::class.java, "logout", "logout()V", 0),
    () -> Unit {
    override fun invoke() = invokeLogout()
    private fun invokeLogout() = (receiver as ServiceViewModel).logout()
}
