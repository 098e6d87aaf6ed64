package cn.pririvo.aitutor.core.models

/**
 * Typed failure from discovery. [code] identifies the failure and is also used as the message.
 */
class DiscoveryFailure(val code: String) : Exception(code)
