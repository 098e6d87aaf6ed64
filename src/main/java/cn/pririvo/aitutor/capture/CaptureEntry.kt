/*
 * Names the two sources a capture can start from.
 */
package cn.pririvo.aitutor.capture

enum class CaptureEntry { CAMERA, ALBUM }
