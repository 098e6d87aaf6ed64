/*
 * Adapts a ServiceViewModel into a zero-argument function reference; invoking it casts the bound
 * receiver back and calls loadMoney.
 */
package cn.pririvo.aitutor.service

import kotlin.jvm.internal.FunctionReferenceImpl

private class ServiceMoneyLoadAction(receiver: ServiceViewModel) :
    FunctionReferenceImpl(0, receiver, ServiceViewModel::class.java, "loadMoney", "loadMoney()V", 0),
    () -> Unit {
    override fun invoke() = invokeLoadMoney()
    private fun invokeLoadMoney() = (receiver as ServiceViewModel).loadMoney()
}
