/*
 * Simple value of a login device's id, label and last-login time.
 */
package cn.pririvo.aitutor.service

data class LoginDevice(val id: String, val label: String, val lastLogin: String)
