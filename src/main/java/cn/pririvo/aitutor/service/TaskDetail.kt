/*
 * Task deliveries and renders; status defaults empty and revision to zero.
 */
package cn.pririvo.aitutor.service

data class TaskDetail(val deliveries: List<VerifiedDelivery>, val renders: List<RenderItem>, val status: String = "", val revision: Int = 0)
