/*
 * Carries one delivery's id, content, text and timestamp, with revision defaulting to zero.
 */
package cn.pririvo.aitutor.service

data class VerifiedDelivery(val id:String,val content:String,val text:String,val createdAt:String,val attempt:String="",val original:String="",val revision:Int=0)
