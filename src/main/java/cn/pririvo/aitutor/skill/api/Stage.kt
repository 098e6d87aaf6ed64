/*
 * Three stages whose ordinals and comparisons follow the declared order PRIMARY, JUNIOR, SENIOR.
 */
package cn.pririvo.aitutor.skill.api

enum class Stage { PRIMARY, JUNIOR, SENIOR }
