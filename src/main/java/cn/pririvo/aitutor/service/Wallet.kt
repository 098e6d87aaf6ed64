/*
 * Groups five wallet balances, kept as unparsed strings.
 */
package cn.pririvo.aitutor.service

data class Wallet(val paid:String,val gift:String,val available:String,val reserved:String,val frozen:String)
