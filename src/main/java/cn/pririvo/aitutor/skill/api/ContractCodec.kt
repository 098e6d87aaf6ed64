package cn.pririvo.aitutor.skill.api

import cn.pririvo.aitutor.skill.flows.FlowJson
import cn.pririvo.aitutor.skill.flows.checked
import cn.pririvo.aitutor.skill.flows.fields
import cn.pririvo.aitutor.skill.flows.integer
import cn.pririvo.aitutor.skill.flows.obj
import cn.pririvo.aitutor.skill.flows.string

object ContractCodec {
    /**
     * Reads manifest.json (keys as in [SkillManifest], all required, no others). A format other
     * than 1 gives UNSUPPORTED_FORMAT, any other fault INVALID_MANIFEST.
     */
    fun decodeManifest(bytes: ByteArray): SkillManifest = checked("INVALID_MANIFEST") {
        val root = FlowJson.parse(bytes)
        root.fields(setOf("formatVersion", "id", "version", "engineMin", "engineMax", "files", "requiredTools", "entry", "signerId"))
        require(root.integer("formatVersion") == 1) { throw ContractViolation("UNSUPPORTED_FORMAT") }
        val tools = root.getValue("requiredTools").obj()
        val manifest = SkillManifest(
            formatVersion = 1,
            id = root.string("id"),
            version = root.string("version"),
            engineMin = root.integer("engineMin"),
            engineMax = root.integer("engineMax"),
            files = root.getValue("files").obj().mapValues { (_, hash) -> hash.string() },
            requiredTools = tools.keys.associateWith { tools.integer(it) },
            entry = root.string("entry"),
            signerId = root.string("signerId"),
        )
        require(Regex("[a-z0-9]+(-[a-z0-9]+)*").matches(manifest.id) && manifest.id.length <= 64)
        require(Regex("[0-9]+\\.[0-9]+\\.[0-9]+(-[A-Za-z0-9.-]+)?").matches(manifest.version))
        require(manifest.engineMin in 1..manifest.engineMax)
        require(manifest.files.values.all { Regex("[a-f0-9]{64}").matches(it) })
        require(manifest.requiredTools.values.all { it > 0 })
        manifest
    }
}
