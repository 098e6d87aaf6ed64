/*
 * Holds a session's tokens, ids and expiry, and reports whether it is still live.
 */
package cn.pririvo.aitutor.service

import java.time.Instant

/**
 * valid treats a blank or unparseable expiresAt as expired instead of throwing.
 */
data class UserSession(val accessToken:String="",val refreshToken:String="",val expiresAt:String="",val accountId:String="",val profileId:String="",val scope:String="learning",val deviceId:String=""){fun valid(now:Long=System.currentTimeMillis()):Boolean=runCatching{Instant.parse(expiresAt).toEpochMilli()>now}.getOrDefault(false)}
