package cn.pririvo.aitutor.skill.packages

/** A skill bundle or archive refused; [code] names the reason. */
class BundleRejected(val code: String) : Exception(code)
