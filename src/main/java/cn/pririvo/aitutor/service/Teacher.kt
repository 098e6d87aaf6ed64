/*
 * Teacher profile with one subject and a list of stages.
 */
package cn.pririvo.aitutor.service

data class Teacher(val id: String, val name: String, val subject: String, val stages: List<String>)
