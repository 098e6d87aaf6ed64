package cn.pririvo.aitutor.skill.tools

/**
 * A network failure that may be retried; [definitelyNotApplied] says the remote side surely did
 * nothing, so repeating the call is safe.
 */
class TransientNetworkFailure(val definitelyNotApplied: Boolean) : Exception("TRANSIENT_NETWORK_FAILURE")
