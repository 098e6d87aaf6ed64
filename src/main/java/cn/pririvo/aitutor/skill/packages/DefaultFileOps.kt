package cn.pririvo.aitutor.skill.packages

/** Default filesystem operations. */
internal class DefaultFileOps : FileOps
