package cn.pririvo.aitutor.skill.packages

import java.security.PublicKey

/**
 * 受信公钥注册表：keyId → 公钥。
 */
data class TrustedKeys(val keys: Map<String, PublicKey>)
