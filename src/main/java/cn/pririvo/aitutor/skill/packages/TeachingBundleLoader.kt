/*
 * Loads a verified teaching bundle from its staging directory and turns it into a TeachingBundle,
 * rejecting any bundle whose files or JSON break the expected contract. Every file goes through
 * the local resource helper, which checks it against the manifest hash and records its text, so
 * the resources map holds exactly the files read. The subject catalog is read first because each
 * curriculum entry must name a subject offered for its stage. Files needed only by newer engines
 * are read when manifest.engineMin is at least 2 or 3; otherwise those parts are null.
 */
package cn.pririvo.aitutor.skill.packages

import cn.pririvo.aitutor.skill.api.ContractViolation
import cn.pririvo.aitutor.skill.api.Stage
import cn.pririvo.aitutor.skill.flows.FlowJson
import cn.pririvo.aitutor.skill.flows.FlowParser
import cn.pririvo.aitutor.skill.flows.PublicationGuard
import cn.pririvo.aitutor.skill.flows.ScopeRules
import cn.pririvo.aitutor.skill.flows.array
import cn.pririvo.aitutor.skill.flows.boolean
import cn.pririvo.aitutor.skill.flows.fields
import cn.pririvo.aitutor.skill.flows.integer
import cn.pririvo.aitutor.skill.flows.obj
import cn.pririvo.aitutor.skill.flows.string
import kotlinx.serialization.json.JsonObject
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest

class TeachingBundleLoader {
    /**
     * Any failure other than a ContractViolation is reported as the single code
     * INVALID_TEACHING_BUNDLE, whether it is a failed require, a missing manifest entry, an I/O
     * error or a parse error.
     */
    fun load(bundle: VerifiedBundle): TeachingBundle = try {
        // The staging dir is resolved to its real path so that the containment check on each
        // resolved file compares real paths.
        val root = bundle.stagingDir.toRealPath()
        val resources = LinkedHashMap<String, String>()
        // Reads a declared resource inside the staging dir, checking size, SHA-256 and UTF-8 text
        fun resource(name: String) = run {
            // Names absent from the manifest fail here, so files are read only if they are
            // declared.
            val expected = checkNotNull(bundle.manifest.files[name]) { "Undeclared teaching resource" }
            val path = root.resolve(name)
            // NOFOLLOW_LINKS rejects a symlink as the final name, and the real-path prefix check
            // rejects names that climb out of the root, such as ones containing "..".
            require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && path.toRealPath().startsWith(root))
            require(Files.size(path) in 1L..1_048_576L)
            val bytes = Files.readAllBytes(path)
            // The size is checked again after reading because the size query and the read are
            // separate file accesses.
            require(bytes.size <= 1_048_576)
            val hash = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }
            // The digest is lowercase hex, so the manifest value must match in that exact form.
            require(hash == expected)
            require(bytes.decodeToString(throwOnInvalidSequence = true).isNotBlank())
            // Calling resource again for the same name overwrites the entry with the same text.
            resources[name] = bytes.decodeToString(throwOnInvalidSequence = true)
            bytes
        }
        // These Markdown files are read only to verify them and store their text.
        listOf("SKILL.md", "references/teaching.md", "references/records.md",
            "references/review.md", "references/visuals.md", "references/exporting.md").forEach(::resource)
        val policyValue = FlowJson.parse(resource("policy.json"))
        policyValue.fields(setOf("lessonPracticeCount", "minimumReviewSets", "defaultQuestionsPerSet"), emptySet())
        // Missing keys take the defaults 3, 3 and 5.
        val policy = TeachingPolicy(
            if (policyValue.containsKey("lessonPracticeCount")) policyValue.integer("lessonPracticeCount") else 3,
            if (policyValue.containsKey("minimumReviewSets")) policyValue.integer("minimumReviewSets") else 3,
            if (policyValue.containsKey("defaultQuestionsPerSet")) policyValue.integer("defaultQuestionsPerSet") else 5
        )
        // The default of 3 for minimumReviewSets is also its lowest allowed value.
        require(policy.lessonPracticeCount in 1..50 && policy.minimumReviewSets in 3..20 &&
            policy.defaultQuestionsPerSet in 1..100)
        val catalog = FlowJson.parse(resource("subject-catalog.json"))
        catalog.fields(setOf("formatVersion", "languageIds", "subjects"))
        require(catalog.integer("formatVersion") == 1)
        // Compared as sets, so order and duplicates in languageIds do not matter.
        require(catalog.array("languageIds").map { it.string() }.toSet() == setOf("chinese", "english"))
        val validStages = setOf("primary", "junior", "senior")
        val subjects = catalog.array("subjects").map {
            val subject = it.obj()
            subject.fields(setOf("id", "name", "stages", "activation"))
            val id = subject.string("id")
            // Ids are lowercase words joined by single hyphens, for example "world-history";
            // "Math" or "a--b" fail. The id is later used in file paths.
            require(id.matches(Regex("[a-z]+(?:-[a-z]+)*")))
            val stages = subject.array("stages")
            require(stages.isNotEmpty() && stages.all { value -> value.string() in validStages })
            // The name and activation values are read and discarded.
            subject.string("name")
            subject.string("activation")
            resource("subjects/$id.md")
            id
        }
        // Subject ids must be unique, and chinese and english must be among them.
        require(subjects.toSet().size == subjects.size && subjects.containsAll(listOf("chinese", "english")))
        // Maps each stage to the ids of the subjects that list it. For example, a subject with
        // stages [junior, senior] appears under both.
        val curriculumByStage = LinkedHashMap<String, Set<String>>()
        validStages.forEach { stage ->
            curriculumByStage[stage] = catalog.array("subjects").map { it.obj() }
                .filter { subject -> stage in subject.array("stages").map { it.string() } }
                .map { it.string("id") }.toSet()
        }
        // associate keeps the primary, junior, senior order.
        val stages = validStages.associate { stage ->
            resource("stages/$stage.md")
            val curriculum = FlowJson.parse(resource("curriculum/$stage.json"))
            curriculum.fields(setOf("formatVersion", "stage", "schoolSystems", "concepts", "methods",
                "forbiddenConceptIds", "forbiddenMethodIds"))
            require(curriculum.integer("formatVersion") == 1 && curriculum.string("stage") == stage)
            val systems = curriculum.getValue("schoolSystems").obj()
            systems.fields(setOf("SIX_THREE", "FIVE_FOUR"))
            // Years the stage spans in each school system
            val expected = when (stage) {
                "primary" -> listOf(6, 5); "junior" -> listOf(3, 4); else -> listOf(3, 3)
            }
            require(systems.integer("SIX_THREE") == expected[0] && systems.integer("FIVE_FOUR") == expected[1])
            // entries checks each item's fields, id prefix, subject and status.
            val concepts = entries(curriculum, stage, curriculumByStage, "concepts")
            val methods = entries(curriculum, stage, curriculumByStage, "methods")
            val conceptIds = concepts.map { it.string("id") }.toSet()
            val methodIds = methods.map { it.string("id") }.toSet()
            // One id cannot be both a concept and a method within a stage.
            require(conceptIds.intersect(methodIds).isEmpty())
            (concepts + methods).forEach { entry ->
                entry.array("prerequisiteIds").forEach { prerequisite ->
                    require(conceptIds.contains(prerequisite.string()))
                }
            }
            concepts.forEach { concept ->
                concept.array("methodIds").forEach { method ->
                    require(methodIds.contains(method.string()))
                }
            }
            val forbiddenConcepts = curriculum.array("forbiddenConceptIds").map { it.string() }.toSet()
            val forbiddenMethods = curriculum.array("forbiddenMethodIds").map { it.string() }.toSet()
            // A forbidden id may not also be listed as a concept or method.
            require(forbiddenConcepts.intersect(conceptIds).isEmpty() &&
                forbiddenMethods.intersect(methodIds).isEmpty())
            // The stage name maps to its enum constant, for example "junior" to Stage.JUNIOR.
            // Entries are split by status into verified and unknown id sets.
            stage to ScopeRules(
                Stage.valueOf(stage.uppercase()),
                ids(concepts, "verified"), forbiddenConcepts, ids(concepts, "unknown"),
                ids(methods, "verified"), forbiddenMethods, ids(methods, "unknown")
            )
        }
        // Bundles declaring engineMin below 2 never read the guidance or recognition files, and
        // both values stay null.
        val guidance = if (bundle.manifest.engineMin >= 2) {
            val value = FlowJson.parse(resource("policies/guidance.json"))
            value.fields(setOf("formatVersion", "budgets", "earlyStopReasons", "instruction"))
            require(value.integer("formatVersion") == 1)
            val budgetsValue = value.getValue("budgets").obj()
            budgetsValue.fields(setOf("SIMPLE", "MEDIUM", "COMPLEX"))
            // Budgets are keyed by SIMPLE, MEDIUM and COMPLEX.
            val budgets = budgetsValue.mapValues { (_, budgetValue) ->
                val budgetObject = budgetValue.obj()
                budgetObject.fields(setOf("minimum", "maximum"))
                GuidanceBudget(
                    budgetObject.integer("minimum"),
                    budgetObject.integer("maximum")
                ).also {
                    // The bounds are 0 ≤ minimum ≤ maximum ≤ 20. For example, (2, 5) passes and
                    // (6, 4) fails.
                    require(it.minimum in 0..20 && it.minimum <= it.maximum && it.maximum <= 20)
                }
            }
            val early = value.array("earlyStopReasons").map { it.string() }.toSet()
            require(early.isNotEmpty())
            GuidancePolicy(budgets, early, value.string("instruction"))
        } else null
        val recognition = if (bundle.manifest.engineMin >= 2) {
            val value = FlowJson.parse(resource("templates/recognition.json"))
            value.fields(setOf("formatVersion", "instruction"))
            require(value.integer("formatVersion") == 1)
            value.string("instruction")
        } else null
        // The four template files are combined into one object keyed by their base names and
        // passed on whole to TeachingBundle.
        val templates = JsonObject(listOf("prompts", "sections", "practice", "exam")
            .associateWith { FlowJson.parse(resource("templates/$it.json")) })
        val sectionsValue = templates.getValue("sections").obj()
        val sectionRequirements = mapOf("problem" to PublicationGuard.problemSections,
            "concept" to PublicationGuard.conceptSections,
            "assessment" to PublicationGuard.assessmentSections,
            "review" to PublicationGuard.reviewSections)
        sectionsValue.fields(sectionRequirements.keys)
        // Each surface's list must have no duplicates and must include PublicationGuard's required
        // sections; extra sections are allowed.
        sectionRequirements.forEach { (surface, required) ->
            val sections = sectionsValue.array(surface).map { it.string() }
            require(sections.toSet().size == sections.size && sections.containsAll(required))
        }
        val exam = templates.getValue("exam").obj()
        exam.fields(PublicationGuard.examSections.toSet())
        // The exam explain list must include every exam completion section.
        require(exam.array("explain").map { it.string() }
            .containsAll(PublicationGuard.examCompletionSections))
        val practice = templates.getValue("practice").obj()
        practice.fields(setOf("lesson", "review", "problem", "requiredItemFields",
            "answerVisibility", "adjustment"))
        // The visibility mode is pinned to this one value.
        require(practice.string("answerVisibility") == "separate_until_explicitly_revealed")
        practice.string("adjustment")
        val requiredPracticeFields = practice.array("requiredItemFields").map { it.string() }
        require(requiredPracticeFields.containsAll(listOf("stem", "conceptIds", "materials",
            "separateAnswer", "rubric", "workedSolution", "estimatedMinutes")))
        val lesson = practice.getValue("lesson").obj()
        lesson.fields(setOf("countPolicy", "purposes"))
        // countPolicy must name the policy field that supplies the count. At least three purposes
        // are needed.
        require(lesson.string("countPolicy") == "lessonPracticeCount" &&
            lesson.array("purposes").size >= 3)
        lesson.array("purposes").forEach { it.string() }
        val review = practice.getValue("review").obj()
        review.fields(setOf("minimumSetsPolicy", "questionsPerSetPolicy", "purposes", "difference"))
        require(review.string("minimumSetsPolicy") == "minimumReviewSets" &&
            review.string("questionsPerSetPolicy") == "defaultQuestionsPerSet")
        require(review.array("purposes").size >= 3)
        review.array("purposes").forEach { it.string() }
        review.string("difference")
        val problem = practice.getValue("problem").obj()
        problem.fields(setOf("variationCount", "optionalAttempt"))
        // optionalAttempt must be true, and there must be at least one variation.
        require(problem.integer("variationCount") >= 1 && problem.boolean("optionalAttempt"))
        val prompts = templates.getValue("prompts").obj()
        require(prompts.isNotEmpty())
        prompts.values.forEach { it.string() }
        // Each flow's declared id must equal its file name.
        val flows = listOf("problem", "concept", "assessment", "review", "exam").associateWith { id ->
            FlowParser().parse(resource("flows/$id.json")).also { flow ->
                require(flow.id == id)
                flow.nodes.values.forEach { node ->
                    require(node.promptId == null || node.promptId in prompts)
                    // Because && binds tighter than ||, only review.build tools are checked. Their
                    // setCount must lie between minimumReviewSets and 20; with the default of 3,
                    // that is 3 through 20.
                    require(node.tool?.name != "review.build" ||
                        policy.minimumReviewSets <= node.tool.arguments.integer("setCount") &&
                        node.tool.arguments.integer("setCount") < 21)
                }
            }
        }
        val specialists = if (bundle.manifest.engineMin >= 3) {
            val value = FlowJson.parse(resource("teachers/catalog.json"))
            // The resource helper is passed in, so files read by the catalog get the same checks
            // and are added to resources.
            SpecialistCatalog.load(value, curriculumByStage) { resource(it) }
        } else null
        TeachingBundle(
            flows, stages, templates, subjects.toSet(), policy, resources.toMap(),
            guidance, recognition, specialists
        )
    } catch (violation: ContractViolation) {
        throw violation
    } catch (_: Exception) {
        throw ContractViolation("INVALID_TEACHING_BUNDLE")
    }

    /**
     * Reads the concept or method list of one stage's curriculum and validates each item. The list
     * must be non-empty and its ids must be unique.
     */
    private fun entries(
        curriculum: JsonObject,
        stage: String,
        curriculumByStage: Map<String, Set<String>>,
        field: String
    ): List<JsonObject> {
        val entries = curriculum.array(field).map { value ->
            val item = value.obj()
            // Only concepts may carry methodIds.
            item.fields(setOf("id", "stage", "subject", "name", "status", "sources", "prerequisiteIds") +
                if (field == "concepts") setOf("methodIds") else emptySet())
            require(item.string("id").startsWith("$stage.") && item.string("stage") == stage)
            // The subject must be one the catalog offers for this stage, and the status must be
            // verified or unknown.
            require(item.string("subject") in curriculumByStage.getValue(stage) &&
                item.string("status") in setOf("verified", "unknown"))
            // Ids must begin with stage and subject, for example "junior.math.fractions" for stage
            // junior and subject math.
            require(item.string("id").startsWith("$stage.${item.string("subject")}."))
            item.string("name")
            require(item.array("sources").isNotEmpty())
            item.array("sources").forEach { it.string() }
            item.array("prerequisiteIds").forEach { it.string() }
            item
        }
        require(entries.isNotEmpty() && entries.map { it.string("id") }.distinct().size == entries.size)
        return entries
    }

    /**
     * Collects the ids of the entries whose status equals the given value.
     */
    private fun ids(entries: List<JsonObject>, status: String) =
        entries.filter { it.string("status") == status }.map { it.string("id") }.toSet()
}
