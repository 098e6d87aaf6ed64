/*
 * Keeps course details for each stage and subject as revisioned course-context records in a
 * workspace. course decodes the details of the current revision. saveCourse validates and trims
 * the details and appends a new revision only when the stored payload differs.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.skill.api.Stage
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

class LearningSupport (
    private val records: StudyRepository,
){
    fun course(workspace:String,stage:Stage,subject:String): CourseDetails?=records.current(workspace,"course-context",key(stage,subject))?.payload?.get("details")?.let{Json.decodeFromJsonElement(it)}
    /**
     * Calls for one workspace run one at a time, through a lock shared by every instance. The
     * 500-character limit is checked on the untrimmed text.
     */
    fun saveCourse(workspace:String,stage:Stage,subject:String,details:CourseDetails):RecordRef=synchronized(locks.computeIfAbsent(workspace){Any()}){
        require(Regex("[a-z]+(?:-[a-z]+)*").matches(subject))
        listOf(details.textbook,details.term,details.progress).forEach { require(it.length<=500) }
        val key=key(stage,subject); val current=records.current(workspace,"course-context",key)
        val value=details.copy(textbook=details.textbook.trim(),term=details.term.trim(),progress=details.progress.trim())
        val payload=buildJsonObject{put("stage",stage.name);put("subjectId",subject);put("details",Json.encodeToJsonElement(CourseDetails.serializer(),value));put("source","STUDENT")}
        // An identical payload returns the existing ref and writes nothing. Otherwise revision 3
        // becomes 4, and a first save gets revision 1.
        if(current!=null&&current.payload==payload)current.ref
        else RecordRef("course-context",key,(current?.ref?.revision?:0)+1).also{ref->records.appendBatch(workspace,listOf(RecordEnvelope(ref,workspace,null,now(),payload)),"course-$key-${ref.revision}")}
    }
    /**
     * A stage named HIGH with subject math gives the key high-math.
     */
    private fun key(stage:Stage,subject:String)="${stage.name.lowercase()}-$subject"
    companion object { private val locks=ConcurrentHashMap<String,Any>() }
}
