/*
 * Records tool calls for one workspace in the study repository, so a repeated call with the same
 * request and call id finds its reservation or stored result. reserve writes a reservation that
 * holds the call's identity. save checks that identity and writes the result under the same
 * derived id. load and completed read the result back. save reads the reservation, so reserve must
 * come first.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StoreConflict
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.skill.api.ToolCall
import cn.pririvo.aitutor.skill.api.ToolContext
import cn.pririvo.aitutor.skill.api.ToolResult
import cn.pririvo.aitutor.skill.tools.CallLedger
import cn.pririvo.aitutor.skill.tools.Reservation
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class RecordCallLedger (
    private val records: StudyRepository,
    private val workspaceId:String,
): CallLedger {
    /**
     * Scans every record of the workspace and returns the first tool-result with the derived id.
     * Unlike completed, it checks no stored identity.
     */
    override suspend fun load(
        requestId: String,
        callId: String
    ): ToolResult? =records
        .records(workspaceId)
        .firstOrNull { it.ref.kind=="tool-result"&&it.ref.id==id(requestId,callId) }
        ?.let{
            ToolResult(
                callId,
                it.payload.getValue("status").jsonPrimitive.content,
                it.payload.getValue("payload").jsonObject
            )
        }

    override suspend fun reserve(
        call: ToolCall,
        context: ToolContext,
    ): Reservation {
        require(context.workspaceId==workspaceId&&context.callId==call.id)
        val payload=identity(call,context)
        return try {
            records.appendGenerated(
                workspaceId,
                "reserve-${id(context.requestId,call.id)}",
                payload
            ){
                listOf(RecordEnvelope(RecordRef("tool-reservation",id(context.requestId,call.id),1),workspaceId,
                    context.taskId,
                    now(),payload)
                )
            }.created.let{if (it) Reservation.ACQUIRED else Reservation.EXISTING}
        } catch (conflict: StoreConflict) {
            Reservation.CONFLICT
        }
    }

    override suspend fun save(
        call: ToolCall,
        context: ToolContext,
        result: ToolResult
    ) {
        require(result.callId==call.id&&context.workspaceId==workspaceId&&context.callId==call.id)
        val reservation=records.read(
            workspaceId,
            RecordRef("tool-reservation", id(context.requestId,call.id),1)
        )
        // Fails if the task, tool, arguments or skill differ from what was reserved.
        require(reservation.payload==identity(call,context))
        val payload=buildJsonObject {
            put("identity",reservation.payload)
            put("status",result.status)
            put("payload",result.payload)
        }
        records.appendGenerated(
            workspaceId,
            "tool-result-${id(context.requestId,call.id)}",
            payload
        ){
            listOf(RecordEnvelope(RecordRef("tool-result",id(context.requestId,call.id),1),workspaceId,context.taskId,now(),payload))
        }
    }
/**
 * The call id comes from the call, not the context, so a different context call id does not fail.
 * Only this task's records are searched, and zero or several matches return null.
 */
fun completed(
    call: ToolCall,
    context:ToolContext,
): ToolResult? {
    val identity=identity(call,context.copy(callId=call.id))
    val records=records.records(workspaceId).filter { it.taskId==context.taskId }.toList()
    val reservation=records.singleOrNull {
        it.ref==RecordRef("tool-reservation",id(context.requestId,call.id),1)
    }?:return null
    // A matching record whose identity differs throws instead of returning null.
    require(reservation.payload==identity)
    val saved=records.singleOrNull {
        it.ref==RecordRef("tool-result",id(context.requestId,call.id),1)
    }?:return null
    require(saved.payload["identity"]==identity)
    return ToolResult(call.id,saved.payload.getValue("status").jsonPrimitive.content
        ,saved.payload.getValue("payload").jsonObject)
}
    /**
     * A change in tool name, API version, arguments, or skill id, version or sha256 yields a
     * different identity, which save and completed then reject.
     */
    private fun identity(call:ToolCall,context:ToolContext)=buildJsonObject {
        put("workspaceId",context.workspaceId)
        put("taskId",context.taskId)
        put("requestId",context.requestId)
        put("callId",call.id)
        put("tool",call.name)
        put("apiVersion",call.apiVersion)
        put("arguments",call.arguments)
        put("skill",buildJsonObject {
            put("id",context.skill.id)
            put("version",context.skill.version)
            put("sha256", context.skill.sha256)
        })
    }
    /**
     * The reservation and result records both use this id, so they pair up by request and call.
     */
    private fun id(request:String,call:String) = digest("$request:$call")
}
