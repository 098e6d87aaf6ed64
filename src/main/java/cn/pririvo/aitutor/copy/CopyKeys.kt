/*
 * Defines the string keys used to look up the app's interface text, each as a compile-time
 * constant inside the CopyKeys object, and gathers them in the list named all at the end. Every
 * key is a dot-separated path whose first segment names an area, such as common, chat, exam,
 * capture or service, and whose later segments narrow it to one label, message or title. Callers
 * use the constants instead of typing the strings, so each key is spelled in one place. Because
 * const values are inlined into callers at compile time, a changed string reaches them only when
 * they are recompiled. The all list is the only member that is not a constant; it is written out
 * by hand and keeps the order written there.
 */
package cn.pririvo.aitutor.copy

/** Keys for looking up UI copy. */
object CopyKeys {
    /**
     * Keys under common. belong to no single screen. Retry, back, all and the numeral keys also
     * use this prefix but are declared further down, so search the whole object for a common key
     * before adding one.
     */
    const val COMMON_CANCEL = "common.cancel"
    const val COMMON_BRAND_MARK = "common.brand.mark"
    /**
     * The three full stage keys end in primary, junior and senior. The short variants below reuse
     * those three endings under common.stage.short, so both sets are indexed by the same endings.
     */
    const val COMMON_STAGE_PRIMARY = "common.stage.primary"
    const val COMMON_STAGE_JUNIOR = "common.stage.junior"
    const val COMMON_STAGE_SENIOR = "common.stage.senior"
    /**
     * common.stage.short.primary has four segments while common.stage.primary has three. Each is a
     * separate whole string, and neither one's text is derived from the other.
     */
    const val COMMON_STAGE_SHORT_PRIMARY = "common.stage.short.primary"
    const val COMMON_STAGE_SHORT_JUNIOR = "common.stage.short.junior"
    const val COMMON_STAGE_SHORT_SENIOR = "common.stage.short.senior"
    /**
     * The two grade keys differ only in their last segment, full or dotted.
     * ONBOARDING_GRADE_OPTION and the service.account learning-grade keys further down are
     * separate entries, each with its own text.
     */
    const val COMMON_GRADE_FULL = "common.grade.full"
    const val COMMON_GRADE_DOTTED = "common.grade.dotted"

    /**
     * The eight onboarding keys cover the brand tagline, the stage and grade titles, a grade
     * option, the start action, the edit-mode hint and title, and a save error. All eight sit
     * directly under onboarding.
     */
    const val ONBOARDING_BRAND_TAGLINE = "onboarding.brand.tagline"
    const val ONBOARDING_STAGE_TITLE = "onboarding.stage.title"
    const val ONBOARDING_GRADE_TITLE = "onboarding.grade.title"
    const val ONBOARDING_GRADE_OPTION = "onboarding.grade.option"
    const val ONBOARDING_START = "onboarding.start"
    /**
     * In hint.edit and title.edit the word edit comes last, so these paths group beside
     * onboarding.hint and onboarding.title rather than forming an onboarding.edit branch.
     */
    const val ONBOARDING_HINT_EDIT = "onboarding.hint.edit"
    const val ONBOARDING_TITLE_EDIT = "onboarding.title.edit"
    const val ONBOARDING_ERROR_SAVE = "onboarding.error.save"

    /**
     * The shell tab keys end in chat, review and mine. The rows on the Mine tab use the separate
     * mine. prefix further down, so changing the tab's own label touches only shell.tab.mine.
     */
    const val SHELL_TAB_CHAT = "shell.tab.chat"
    const val SHELL_TAB_REVIEW = "shell.tab.review"
    const val SHELL_TAB_MINE = "shell.tab.mine"
    /**
     * shell.history.entry is distinct from the history.* and service.history.* groups below; each
     * key holds its own text.
     */
    const val SHELL_HISTORY_ENTRY = "shell.history.entry"
    /**
     * Key paths keep camel case inside a segment, as in dueToast. Kotlin string equality is
     * case-sensitive, so a lookup written as shell.duetoast.title would not match this key.
     */
    const val SHELL_DUE_TOAST_TITLE = "shell.dueToast.title"
    const val SHELL_DUE_TOAST_MERGED = "shell.dueToast.merged"
    const val SHELL_DUE_TOAST_REVIEW = "shell.dueToast.review"
    const val SHELL_DUE_TOAST_DISMISS = "shell.dueToast.dismiss"
    /**
     * The upgrade keys are a title, a subtitle and an undo action, all under shell.upgrade.
     */
    const val SHELL_UPGRADE_TITLE = "shell.upgrade.title"
    const val SHELL_UPGRADE_SUBTITLE = "shell.upgrade.subtitle"
    const val SHELL_UPGRADE_UNDO = "shell.upgrade.undo"

    /**
     * model.chip.none and model.chip.withLevel are siblings. MODEL_PROBING sits directly under
     * model., outside the chip and picker branches.
     */
    const val MODEL_CHIP_NONE = "model.chip.none"
    const val MODEL_CHIP_WITH_LEVEL = "model.chip.withLevel"
    const val MODEL_PROBING = "model.probing"

    /**
     * The picker has eleven keys directly under model.picker, from title through manualModel.
     * MODEL_PICKER_COST and MODEL_SETTINGS_COST are distinct keys, so their texts can differ.
     */
    const val MODEL_PICKER_TITLE = "model.picker.title"
    const val MODEL_PICKER_COST = "model.picker.cost"
    const val MODEL_PICKER_FETCHING = "model.picker.fetching"
    const val MODEL_PICKER_CURRENT = "model.picker.current"
    const val MODEL_PICKER_DECLARES_IMAGE = "model.picker.declaresImage"
    const val MODEL_PICKER_EMPTY = "model.picker.empty"
    const val MODEL_PICKER_REFRESH = "model.picker.refresh"
    const val MODEL_PICKER_PROBE_AGAIN = "model.picker.probeAgain"
    const val MODEL_PICKER_CONFIGURE = "model.picker.configure"
    const val MODEL_PICKER_NO_SERVICE = "model.picker.noService"
    const val MODEL_PICKER_MANUAL_MODEL = "model.picker.manualModel"
    /**
     * The three badge keys end in text, image and tools. The probe-failure keys below end in the
     * same three words, but each is a separate entry, and editing one leaves the others unchanged.
     */
    const val MODEL_BADGE_TEXT = "model.badge.text"
    const val MODEL_BADGE_IMAGE = "model.badge.image"
    const val MODEL_BADGE_TOOLS = "model.badge.tools"

    /**
     * The level keys are a title, a pickModelFirst key, and the three levels low, high and max. A
     * level value other than those three endings has no label key in this group.
     */
    const val MODEL_LEVEL_TITLE = "model.level.title"
    const val MODEL_LEVEL_PICK_MODEL_FIRST = "model.level.pickModelFirst"
    const val MODEL_LEVEL_LOW = "model.level.low"
    const val MODEL_LEVEL_HIGH = "model.level.high"
    const val MODEL_LEVEL_MAX = "model.level.max"

    /**
     * Discovery has four failure keys and probing has ten. Causes that read alike take different
     * paths: model.discovery.authFailed against model.probe.failed.auth, and
     * model.discovery.network against model.probe.failed.network. Each set must be edited on its
     * own.
     */
    const val MODEL_DISCOVERY_AUTH_FAILED = "model.discovery.authFailed"
    const val MODEL_DISCOVERY_NETWORK = "model.discovery.network"
    const val MODEL_DISCOVERY_NO_LIST = "model.discovery.noList"
    const val MODEL_DISCOVERY_FAILED = "model.discovery.failed"

    /**
     * The ten probe-failure endings are auth, rateLimit, network, service, config, image, tools,
     * text, reply and unknown. Each is a separate segment under model.probe.failed.
     */
    const val MODEL_PROBE_FAILED_AUTH = "model.probe.failed.auth"
    const val MODEL_PROBE_FAILED_RATE_LIMIT = "model.probe.failed.rateLimit"
    const val MODEL_PROBE_FAILED_NETWORK = "model.probe.failed.network"
    const val MODEL_PROBE_FAILED_SERVICE = "model.probe.failed.service"
    const val MODEL_PROBE_FAILED_CONFIG = "model.probe.failed.config"
    const val MODEL_PROBE_FAILED_IMAGE = "model.probe.failed.image"
    const val MODEL_PROBE_FAILED_TOOLS = "model.probe.failed.tools"
    const val MODEL_PROBE_FAILED_TEXT = "model.probe.failed.text"
    const val MODEL_PROBE_FAILED_REPLY = "model.probe.failed.reply"
    const val MODEL_PROBE_FAILED_UNKNOWN = "model.probe.failed.unknown"

    /**
     * model.error.unavailable is distinct from service.error.unavailable and
     * service.error.serviceUnavailable further down. Three keys with similar wording can each hold
     * different text.
     */
    const val MODEL_ERROR_UNAVAILABLE = "model.error.unavailable"
    const val MODEL_ERROR_CHANGE = "model.error.change"
    /**
     * The error dialog has a title, a body and a dismiss key, grouped under model.error.dialog.
     */
    const val MODEL_ERROR_DIALOG_TITLE = "model.error.dialog.title"
    const val MODEL_ERROR_DIALOG_BODY = "model.error.dialog.body"
    const val MODEL_ERROR_DIALOG_DISMISS = "model.error.dialog.dismiss"

    /**
     * The 24 model settings keys sit directly under model.settings, apart from group.service and
     * the three status keys. The custom, customDetail, endpoint, displayName, manualModelId and
     * customParams keys are siblings of the rest, not a custom branch.
     */
    const val MODEL_SETTINGS_TITLE = "model.settings.title"
    const val MODEL_SETTINGS_SUBTITLE = "model.settings.subtitle"
    const val MODEL_SETTINGS_GROUP_SERVICE = "model.settings.group.service"
    /**
     * The three status endings are current, fillKey and configure.
     */
    const val MODEL_SETTINGS_STATUS_CURRENT = "model.settings.status.current"
    const val MODEL_SETTINGS_STATUS_FILL_KEY = "model.settings.status.fillKey"
    const val MODEL_SETTINGS_STATUS_CONFIGURE = "model.settings.status.configure"
    /**
     * model.settings.key and model.settings.keyHelp differ in one segment. keyHelp is a single
     * camel-case segment, not the child path key.help.
     */
    const val MODEL_SETTINGS_KEY = "model.settings.key"
    const val MODEL_SETTINGS_KEY_HELP = "model.settings.keyHelp"
    const val MODEL_SETTINGS_MODEL_ROW = "model.settings.modelRow"
    const val MODEL_SETTINGS_MODELS_FOUND = "model.settings.modelsFound"
    const val MODEL_SETTINGS_CURRENT_MODEL = "model.settings.currentModel"
    const val MODEL_SETTINGS_SAVE_AND_TEST = "model.settings.saveAndTest"
    const val MODEL_SETTINGS_PRIVACY = "model.settings.privacy"
    const val MODEL_SETTINGS_COST = "model.settings.cost"
    /**
     * connectionOk and connectionFailed are paired endings under model.settings. saveFailed below
     * is a separate failure key.
     */
    const val MODEL_SETTINGS_CONNECTION_OK = "model.settings.connectionOk"
    const val MODEL_SETTINGS_CONNECTION_FAILED = "model.settings.connectionFailed"
    const val MODEL_SETTINGS_SETUP_HINT = "model.settings.setupHint"
    const val MODEL_SETTINGS_SAVE_FAILED = "model.settings.saveFailed"
    /**
     * model.settings.custom is a full key on its own. customDetail is a sibling segment, not a
     * child path such as custom.detail.
     */
    const val MODEL_SETTINGS_CUSTOM = "model.settings.custom"
    const val MODEL_SETTINGS_CUSTOM_DETAIL = "model.settings.customDetail"
    const val MODEL_SETTINGS_ENDPOINT = "model.settings.endpoint"
    const val MODEL_SETTINGS_DISPLAY_NAME = "model.settings.displayName"
    const val MODEL_SETTINGS_MANUAL_MODEL_ID = "model.settings.manualModelId"
    const val MODEL_SETTINGS_CUSTOM_PARAMS = "model.settings.customParams"

    /**
     * The Mine rows fall into the scope, data and ai groups. Several rows have companion keys:
     * mine.reminder has subtitle, on and off; mine.models has subtitle.filled, subtitle.blank and
     * value.none; mine.updates has subtitle and value; mine.help has subtitle.
     */
    const val MINE_GROUP_SCOPE = "mine.group.scope"
    const val MINE_GROUP_DATA = "mine.group.data"
    const val MINE_GROUP_AI = "mine.group.ai"
    /**
     * mine.stageGrade is both a key and the prefix of mine.stageGrade.subtitle. Keys are whole
     * strings, so a layout nested by segment would need one node to hold both text and children.
     */
    const val MINE_STAGE_GRADE = "mine.stageGrade"
    const val MINE_STAGE_GRADE_SUBTITLE = "mine.stageGrade.subtitle"
    /**
     * mine.backup is separate from backup.title and the other backup.* keys below.
     */
    const val MINE_BACKUP = "mine.backup"
    const val MINE_REMINDER = "mine.reminder"
    const val MINE_REMINDER_SUBTITLE = "mine.reminder.subtitle"
    /**
     * mine.reminder.on and mine.reminder.off share the mine.reminder prefix with the row key
     * itself. All three are separate entries.
     */
    const val MINE_REMINDER_ON = "mine.reminder.on"
    const val MINE_REMINDER_OFF = "mine.reminder.off"
    const val MINE_MODELS = "mine.models"
    /**
     * filled and blank are the two subtitle endings for the models row, and value.none is a third
     * key under mine.models.
     */
    const val MINE_MODELS_SUBTITLE_FILLED = "mine.models.subtitle.filled"
    const val MINE_MODELS_SUBTITLE_BLANK = "mine.models.subtitle.blank"
    const val MINE_MODELS_VALUE_NONE = "mine.models.value.none"
    /**
     * mine.updates.value and updates.title are separate keys, so the row text and the screen title
     * can differ.
     */
    const val MINE_UPDATES = "mine.updates"
    const val MINE_UPDATES_SUBTITLE = "mine.updates.subtitle"
    const val MINE_UPDATES_VALUE = "mine.updates.value"
    const val MINE_HELP = "mine.help"
    const val MINE_HELP_SUBTITLE = "mine.help.subtitle"
    const val MINE_FOOTNOTE = "mine.footnote"

    /**
     * These four keys are declared away from their groups: common.retry, chat.send, common.back
     * and common.all. Where a const is declared has no effect on its value or on lookups.
     */
    const val COMMON_RETRY = "common.retry"
    const val CHAT_SEND = "chat.send"
    const val COMMON_BACK = "common.back"
    const val COMMON_ALL = "common.all"

    /**
     * The chat keys here cover the header, hero, quick actions, phases, practice, materials,
     * responses, activity feed, export, continuation, retry, correction and progress. More chat
     * keys appear further down (chat.photo.*, chat.empty.*, chat.export.status.*, chat.queue.*),
     * so a prefix search finds more than this block.
     */
    const val CHAT_TITLE = "chat.title"
    const val CHAT_NEW = "chat.new"
    const val CHAT_MORE = "chat.more"
    /**
     * The hero has a title and a subtitle, and the three quick actions below end in capture, type
     * and resume.
     */
    const val CHAT_HERO_TITLE = "chat.hero.title"
    const val CHAT_HERO_SUBTITLE = "chat.hero.subtitle"
    const val CHAT_QUICK_CAPTURE = "chat.quick.capture"
    const val CHAT_QUICK_TYPE = "chat.quick.type"
    const val CHAT_QUICK_RESUME = "chat.quick.resume"
    /**
     * chat.subtitle.nosubject is all lower case, unlike camel-case segments elsewhere such as
     * chat.action.followUp. The string must be matched exactly as written.
     */
    const val CHAT_SUBTITLE_FORMAT = "chat.subtitle.format"
    const val CHAT_SUBTITLE_NOSUBJECT = "chat.subtitle.nosubject"
    /**
     * chat.phase.format sits beside four phase names: guide, solution, knowledge and practice. The
     * format key is a sibling of those names, not one of them.
     */
    const val CHAT_PHASE_FORMAT = "chat.phase.format"
    const val CHAT_PHASE_GUIDE = "chat.phase.guide"
    const val CHAT_PHASE_SOLUTION = "chat.phase.solution"
    const val CHAT_PHASE_KNOWLEDGE = "chat.phase.knowledge"
    const val CHAT_PHASE_PRACTICE = "chat.phase.practice"
    /**
     * The knowledge title and the practice count, subtitle and start keys are separate from the
     * chat.phase.knowledge and chat.phase.practice keys above.
     */
    const val CHAT_KNOWLEDGE_TITLE = "chat.knowledge.title"
    const val CHAT_PRACTICE_COUNT = "chat.practice.count"
    const val CHAT_PRACTICE_SUBTITLE = "chat.practice.subtitle"
    const val CHAT_PRACTICE_START = "chat.practice.start"
    /**
     * The two suggestion keys end in confused and another. The two action keys below end in
     * followUp and pause.
     */
    const val CHAT_SUGGEST_CONFUSED = "chat.suggest.confused"
    const val CHAT_SUGGEST_ANOTHER = "chat.suggest.another"
    const val CHAT_ACTION_FOLLOW_UP = "chat.action.followUp"
    const val CHAT_ACTION_PAUSE = "chat.action.pause"
    /**
     * The compact keys end in collapse, input and adjust, under chat.compact.
     */
    const val CHAT_COMPACT_COLLAPSE = "chat.compact.collapse"
    const val CHAT_COMPACT_INPUT = "chat.compact.input"
    const val CHAT_COMPACT_ADJUST = "chat.compact.adjust"
    /**
     * chat.materials is both a key and the prefix of chat.materials.view, .empty and .untitled.
     * chat.material.* (singular) is a separate branch holding rendering, failed and table; the two
     * paths differ by one letter.
     */
    const val CHAT_MATERIALS = "chat.materials"
    /**
     * chat.capture.question and chat.capture.answer are distinct from capture.title.question and
     * capture.title.answer further down.
     */
    const val CHAT_CAPTURE_QUESTION = "chat.capture.question"
    const val CHAT_CAPTURE_ANSWER = "chat.capture.answer"
    const val CHAT_MATERIALS_VIEW = "chat.materials.view"
    const val CHAT_MATERIALS_EMPTY = "chat.materials.empty"
    const val CHAT_MATERIALS_UNTITLED = "chat.materials.untitled"
    const val CHAT_INPUT_LABEL = "chat.input.label"
    /**
     * The response keys end in message, attempt and noIdea under chat.response.
     */
    const val CHAT_RESPONSE_MESSAGE = "chat.response.message"
    const val CHAT_RESPONSE_ATTEMPT = "chat.response.attempt"
    const val CHAT_RESPONSE_NO_IDEA = "chat.response.noIdea"
    /**
     * chat.mode.problem and chat.mode.concept are separate from service.activity.problem and
     * service.activity.concept further down.
     */
    const val CHAT_MODE_PROBLEM = "chat.mode.problem"
    const val CHAT_MODE_CONCEPT = "chat.mode.concept"
    const val CHAT_ROLE_STUDENT = "chat.role.student"
    /**
     * chat.photo.page differs from capture.page. The other chat.photo keys (confirmed, pending,
     * review, retry) are declared in later blocks.
     */
    const val CHAT_PHOTO_PAGE = "chat.photo.page"
    const val CHAT_MATERIAL_RENDERING = "chat.material.rendering"
    const val CHAT_MATERIAL_FAILED = "chat.material.failed"
    const val CHAT_MATERIAL_TABLE = "chat.material.table"
    /**
     * The eight chat.activity keys are title, input, verified, review, saved, practice, done and
     * tool. They are unrelated to the activity.* keys near the end, whose paths start with
     * activity itself.
     */
    const val CHAT_ACTIVITY_TITLE = "chat.activity.title"
    const val CHAT_ACTIVITY_INPUT = "chat.activity.input"
    const val CHAT_ACTIVITY_VERIFIED = "chat.activity.verified"
    const val CHAT_ACTIVITY_REVIEW = "chat.activity.review"
    const val CHAT_ACTIVITY_SAVED = "chat.activity.saved"
    const val CHAT_ACTIVITY_PRACTICE = "chat.activity.practice"
    const val CHAT_ACTIVITY_DONE = "chat.activity.done"
    const val CHAT_ACTIVITY_TOOL = "chat.activity.tool"
    /**
     * chat.teacher.thinking sits beside the add-photo, latest, stop and interrupted.continue keys,
     * each a separate entry.
     */
    const val CHAT_TEACHER_THINKING = "chat.teacher.thinking"
    const val CHAT_ADD_PHOTO = "chat.add.photo"
    const val CHAT_LATEST = "chat.latest"
    const val CHAT_STOP = "chat.stop"
    const val CHAT_INTERRUPTED_CONTINUE = "chat.interrupted.continue"
    /**
     * The eleven chat.export keys here end in section, complete, progress, historical, pending,
     * none, retry, view, refresh, imageAction and preview. The four chat.export.status keys are
     * declared further down, and export.* is another branch with its own footer complete and
     * progress keys.
     */
    const val CHAT_EXPORT_SECTION = "chat.export.section"
    const val CHAT_EXPORT_COMPLETE = "chat.export.complete"
    const val CHAT_EXPORT_PROGRESS = "chat.export.progress"
    const val CHAT_EXPORT_HISTORICAL = "chat.export.historical"
    const val CHAT_EXPORT_PENDING = "chat.export.pending"
    const val CHAT_EXPORT_NONE = "chat.export.none"
    const val CHAT_EXPORT_RETRY = "chat.export.retry"
    const val CHAT_EXPORT_VIEW = "chat.export.view"
    const val CHAT_EXPORT_REFRESH = "chat.export.refresh"
    const val CHAT_EXPORT_IMAGE_ACTION = "chat.export.imageAction"
    const val CHAT_EXPORT_PREVIEW = "chat.export.preview"
    /**
     * chat.exam.resume and chat.resume.saved both contain resume but in different positions, so
     * they group under different branches.
     */
    const val CHAT_EXAM_RESUME = "chat.exam.resume"
    const val CHAT_RESUME_SAVED = "chat.resume.saved"
    /**
     * The continuation keys are build, title, body, confirm and keepHistory. The retry keys below
     * are title, body, confirm, keep and model. The correct keys have only title, body and
     * confirm.
     */
    const val CHAT_CONTINUATION_BUILD = "chat.continuation.build"
    const val CHAT_CONTINUATION_TITLE = "chat.continuation.title"
    const val CHAT_CONTINUATION_BODY = "chat.continuation.body"
    const val CHAT_CONTINUATION_CONFIRM = "chat.continuation.confirm"
    const val CHAT_CONTINUATION_KEEP_HISTORY = "chat.continuation.keepHistory"
    const val CHAT_RETRY_TITLE = "chat.retry.title"
    const val CHAT_RETRY_BODY = "chat.retry.body"
    const val CHAT_RETRY_CONFIRM = "chat.retry.confirm"
    const val CHAT_RETRY_KEEP = "chat.retry.keep"
    /**
     * chat.retry.model is the one retry key that is not one of the title, body, confirm and keep
     * set.
     */
    const val CHAT_RETRY_MODEL = "chat.retry.model"
    const val CHAT_CORRECT_TITLE = "chat.correct.title"
    const val CHAT_CORRECT_BODY = "chat.correct.body"
    const val CHAT_CORRECT_CONFIRM = "chat.correct.confirm"
    /**
     * chat.tablet.goals is the only key under chat.tablet.
     */
    const val CHAT_TABLET_GOALS = "chat.tablet.goals"
    /**
     * The twelve progress endings are idle, preparing, saved, yourTurn, paused, explained,
     * uncertain, unavailable, confirm, awaitModel, examEntry and continuation. examEntry and
     * continuation share words with chat.exam.resume and chat.continuation.*, but they are
     * separate entries.
     */
    const val CHAT_PROGRESS_IDLE = "chat.progress.idle"
    const val CHAT_PROGRESS_PREPARING = "chat.progress.preparing"
    const val CHAT_PROGRESS_SAVED = "chat.progress.saved"
    const val CHAT_PROGRESS_YOUR_TURN = "chat.progress.yourTurn"
    const val CHAT_PROGRESS_PAUSED = "chat.progress.paused"
    const val CHAT_PROGRESS_EXPLAINED = "chat.progress.explained"
    const val CHAT_PROGRESS_UNCERTAIN = "chat.progress.uncertain"
    const val CHAT_PROGRESS_UNAVAILABLE = "chat.progress.unavailable"
    const val CHAT_PROGRESS_CONFIRM = "chat.progress.confirm"
    const val CHAT_PROGRESS_AWAIT_MODEL = "chat.progress.awaitModel"
    const val CHAT_PROGRESS_EXAM_ENTRY = "chat.progress.examEntry"
    const val CHAT_PROGRESS_CONTINUATION = "chat.progress.continuation"
    /**
     * chat.error.generic and service.error.generic are distinct keys and can hold different text.
     */
    const val CHAT_ERROR_GENERIC = "chat.error.generic"

    /**
     * The 22 review keys here cover the title, tabs, subject, due count, generation, tags, groups,
     * next-review timing, source, mastered and wrong marks, continue, notices and empty.
     * review.result.* and the five review status keys are declared further down.
     */
    const val REVIEW_TITLE = "review.title"
    const val REVIEW_SUBTITLE = "review.subtitle"
    /**
     * The two tab endings are knowledge and exam.
     */
    const val REVIEW_TAB_KNOWLEDGE = "review.tab.knowledge"
    const val REVIEW_TAB_EXAM = "review.tab.exam"
    const val REVIEW_SUBJECT_WITH_DUE = "review.subject.withDue"
    const val REVIEW_DUE_COUNT = "review.due.count"
    const val REVIEW_GENERATE = "review.generate"
    const val REVIEW_GENERATING = "review.generating"
    /**
     * The three tag endings are perSet, answersApart and duration, under review.tags.
     */
    const val REVIEW_TAGS_PER_SET = "review.tags.perSet"
    const val REVIEW_TAGS_ANSWERS_APART = "review.tags.answersApart"
    const val REVIEW_TAGS_DURATION = "review.tags.duration"
    /**
     * review.group.due and review.group.total are siblings. review.due.count, above, sits in a
     * different branch.
     */
    const val REVIEW_GROUP_DUE = "review.group.due"
    const val REVIEW_GROUP_TOTAL = "review.group.total"
    /**
     * Next-review timing has two keys, review.next.today and review.next.days.
     */
    const val REVIEW_NEXT_TODAY = "review.next.today"
    const val REVIEW_NEXT_DAYS = "review.next.days"
    const val REVIEW_SOURCE = "review.source"
    /**
     * review.mastered and history.status.mastered are separate entries with the same final word.
     */
    const val REVIEW_MASTERED = "review.mastered"
    const val REVIEW_WRONG = "review.wrong"
    const val REVIEW_CONTINUE = "review.continue"
    /**
     * The two review notices end in loadFailed and generateFailed under review.notice.
     */
    const val REVIEW_NOTICE_LOAD_FAILED = "review.notice.loadFailed"
    const val REVIEW_NOTICE_GENERATE_FAILED = "review.notice.generateFailed"
    const val REVIEW_EMPTY = "review.empty"

    /**
     * The 19 history keys cover the title, subtitle, search, empty and noMatch, two fix keys,
     * unclassified, a knowledge count, three status keys, six time keys and a filter. The
     * service.history.* keys further down form a separate group.
     */
    const val HISTORY_TITLE = "history.title"
    const val HISTORY_SUBTITLE = "history.subtitle"
    const val HISTORY_SEARCH = "history.search"
    const val HISTORY_EMPTY = "history.empty"
    const val HISTORY_NO_MATCH = "history.noMatch"
    /**
     * history.fix.failed and history.fix.menu share the fix branch.
     */
    const val HISTORY_FIX_FAILED = "history.fix.failed"
    const val HISTORY_FIX_MENU = "history.fix.menu"
    const val HISTORY_UNCLASSIFIED = "history.unclassified"
    const val HISTORY_KNOWLEDGE_COUNT = "history.knowledge.count"
    /**
     * The three status endings are mastered, review and ongoing.
     */
    const val HISTORY_STATUS_MASTERED = "history.status.mastered"
    const val HISTORY_STATUS_REVIEW = "history.status.review"
    const val HISTORY_STATUS_ONGOING = "history.status.ongoing"
    /**
     * The six time endings are now, minutes, hours, yesterday, days and date. A span that needs a
     * different wording has no key of its own in this set.
     */
    const val HISTORY_TIME_NOW = "history.time.now"
    const val HISTORY_TIME_MINUTES = "history.time.minutes"
    const val HISTORY_TIME_HOURS = "history.time.hours"
    const val HISTORY_TIME_YESTERDAY = "history.time.yesterday"
    const val HISTORY_TIME_DAYS = "history.time.days"
    const val HISTORY_TIME_DATE = "history.time.date"
    const val HISTORY_FILTER = "history.filter"

    /**
     * exam.title and the exam result and answer titles and subtitles open the exam keys. Most
     * other exam.* keys are declared in a later block.
     */
    const val EXAM_TITLE = "exam.title"
    const val EXAM_RESULT_TITLE = "exam.result.title"
    const val EXAM_RESULT_SUBTITLE = "exam.result.subtitle"
    /**
     * exam.result.subtitle is a full key and also the prefix of exam.result.subtitle.noTime. The
     * two are looked up as different whole strings.
     */
    const val EXAM_RESULT_SUBTITLE_NO_TIME = "exam.result.subtitle.noTime"
    const val EXAM_ANSWER_TITLE = "exam.answer.title"
    const val EXAM_ANSWER_SUBTITLE = "exam.answer.subtitle"

    /**
     * Screen titles for several areas are declared together here, but each keeps its own area's
     * path. For example, review.result.title belongs with the review.result.* keys further down.
     */
    const val HELP_TITLE = "help.title"
    const val HELP_LOAD_FAILED = "help.loadFailed"
    const val BACKUP_TITLE = "backup.title"
    const val NOTIFY_TITLE = "notify.title"
    const val UPDATES_TITLE = "updates.title"
    const val EXPORT_VIEWER_TITLE = "export.viewer.title"
    /**
     * The five capture titles end in question, answer, crop, recognize and saved, under
     * capture.title.
     */
    const val CAPTURE_TITLE_QUESTION = "capture.title.question"
    const val CAPTURE_TITLE_ANSWER = "capture.title.answer"
    const val CAPTURE_TITLE_CROP = "capture.title.crop"
    const val CAPTURE_TITLE_RECOGNIZE = "capture.title.recognize"
    const val CAPTURE_TITLE_SAVED = "capture.title.saved"
    const val PRACTICE_TITLE_SUBMISSION = "practice.title.submission"
    const val PRACTICE_TITLE_ASSESSMENT = "practice.title.assessment"
    const val REVIEW_RESULT_TITLE = "review.result.title"

    /**
     * Five back keys lead to specific places: capture.backToInput, backToSelection and backToChat,
     * practice.backToPractice, and review.backToScope. They are separate from common.back and
     * service.common.back.
     */
    const val CAPTURE_BACK_TO_INPUT = "capture.backToInput"
    const val CAPTURE_BACK_TO_SELECTION = "capture.backToSelection"
    const val CAPTURE_BACK_TO_CHAT = "capture.backToChat"
    const val PRACTICE_BACK_TO_PRACTICE = "practice.backToPractice"
    const val REVIEW_BACK_TO_SCOPE = "review.backToScope"
    /**
     * capture.page is a key of its own and the prefix of capture.page.prev, .crop, .moveUp,
     * .remove, .reselect and .next, which are declared in different blocks below.
     */
    const val CAPTURE_PAGE = "capture.page"
    /**
     * chat.photo.confirmed and chat.photo.pending are declared here, among the capture keys,
     * rather than with the chat block.
     */
    const val CHAT_PHOTO_CONFIRMED = "chat.photo.confirmed"
    const val CHAT_PHOTO_PENDING = "chat.photo.pending"
    /**
     * The exam scope keys are a row plus the two scopes all and unmastered.
     */
    const val EXAM_SCOPE_ROW = "exam.scope.row"
    const val EXAM_SCOPE_ALL = "exam.scope.all"
    const val EXAM_SCOPE_UNMASTERED = "exam.scope.unmastered"
    /**
     * exam.count and exam.generate.hint are separate. exam.generate, declared further down, is
     * also the prefix of exam.generate.hint.
     */
    const val EXAM_COUNT = "exam.count"
    const val EXAM_GENERATE_HINT = "exam.generate.hint"
    /**
     * The 27 exam.answer keys here cover progress, elapsed time, points, question and remaining
     * counts, bands, sections, fill and solution inputs, submitting, viewing results, loading, and
     * four failure keys.
     */
    const val EXAM_ANSWER_PROGRESS = "exam.answer.progress"
    const val EXAM_ANSWER_ELAPSED = "exam.answer.elapsed"
    const val EXAM_ANSWER_POINTS = "exam.answer.points"
    const val EXAM_ANSWER_QUESTION = "exam.answer.question"
    const val EXAM_ANSWER_REMAINING = "exam.answer.remaining"
    const val EXAM_ANSWER_ALL_ANSWERED = "exam.answer.allAnswered"
    /**
     * exam.answer.band is a key and also the prefix of exam.answer.band.total. formatHint sits
     * between the two in the code but is unrelated to them.
     */
    const val EXAM_ANSWER_BAND = "exam.answer.band"
    const val EXAM_ANSWER_FORMAT_HINT = "exam.answer.formatHint"
    const val EXAM_ANSWER_BAND_TOTAL = "exam.answer.band.total"
    /**
     * The three section endings are choice, fill and solution. exam.result.type.* further down
     * uses the same three endings in a separate branch.
     */
    const val EXAM_ANSWER_SECTION_CHOICE = "exam.answer.section.choice"
    const val EXAM_ANSWER_SECTION_FILL = "exam.answer.section.fill"
    const val EXAM_ANSWER_SECTION_SOLUTION = "exam.answer.section.solution"
    const val EXAM_ANSWER_QUESTION_POINTS = "exam.answer.questionPoints"
    const val EXAM_ANSWER_FILL_LABEL = "exam.answer.fillLabel"
    /**
     * The solution-photo keys are solutionUpload, retake, solutionUploaded and
     * solutionUploadedHint. The camel-case joins make these single segments, not children of
     * solutionUpload.
     */
    const val EXAM_ANSWER_SOLUTION_UPLOAD = "exam.answer.solutionUpload"
    const val EXAM_ANSWER_RETAKE = "exam.answer.retake"
    const val EXAM_ANSWER_SOLUTION_UPLOADED = "exam.answer.solutionUploaded"
    const val EXAM_ANSWER_SOLUTION_UPLOADED_HINT = "exam.answer.solutionUploadedHint"
    /**
     * submitHint, submit and submitting are three separate keys under exam.answer.
     */
    const val EXAM_ANSWER_SUBMIT_HINT = "exam.answer.submitHint"
    const val EXAM_ANSWER_SUBMIT = "exam.answer.submit"
    const val EXAM_ANSWER_SUBMITTING = "exam.answer.submitting"
    const val EXAM_ANSWER_VIEW_RESULT = "exam.answer.viewResult"
    const val EXAM_ANSWER_LOADING = "exam.answer.loading"
    /**
     * The four failure endings are saveFailed, captureFailed, gradeFailed and submitFailed.
     */
    const val EXAM_ANSWER_SAVE_FAILED = "exam.answer.saveFailed"
    const val EXAM_ANSWER_CAPTURE_FAILED = "exam.answer.captureFailed"
    const val EXAM_ANSWER_GRADE_FAILED = "exam.answer.gradeFailed"
    const val EXAM_ANSWER_SUBMIT_FAILED = "exam.answer.submitFailed"
    /**
     * The 23 exam.result keys here cover right and wrong counts, a breakdown row, score, full
     * marks, type labels, wrong and deduction marks, answers, explanation, knowledge, plan,
     * loading and redrill. exam.score.pending is declared near the end under a different branch.
     */
    const val EXAM_RESULT_RIGHT_WRONG = "exam.result.rightWrong"
    const val EXAM_RESULT_BREAKDOWN_ROW = "exam.result.breakdown.row"
    const val EXAM_RESULT_SCORE = "exam.result.score"
    const val EXAM_RESULT_FULL_MARKS = "exam.result.fullMarks"
    const val EXAM_RESULT_TYPE_CHOICE = "exam.result.type.choice"
    const val EXAM_RESULT_TYPE_FILL = "exam.result.type.fill"
    const val EXAM_RESULT_TYPE_SOLUTION = "exam.result.type.solution"
    const val EXAM_RESULT_WRONG_BADGE = "exam.result.wrongBadge"
    /**
     * exam.result.deduct and exam.result.deductNote are sibling segments, not parent and child.
     */
    const val EXAM_RESULT_DEDUCT = "exam.result.deduct"
    const val EXAM_RESULT_DEDUCT_NOTE = "exam.result.deductNote"
    const val EXAM_RESULT_YOUR_ANSWER = "exam.result.yourAnswer"
    const val EXAM_RESULT_RIGHT_ANSWER = "exam.result.rightAnswer"
    /**
     * explanation and noExplanation are separate keys, and unanswered below is a third.
     */
    const val EXAM_RESULT_EXPLANATION = "exam.result.explanation"
    const val EXAM_RESULT_NO_EXPLANATION = "exam.result.noExplanation"
    const val EXAM_RESULT_UNANSWERED = "exam.result.unanswered"
    const val EXAM_RESULT_KNOWLEDGE = "exam.result.knowledge"
    /**
     * exam.result.plan is a key and the prefix of exam.result.plan.days.
     */
    const val EXAM_RESULT_PLAN = "exam.result.plan"
    const val EXAM_RESULT_PLAN_DAYS = "exam.result.plan.days"
    const val EXAM_RESULT_LOADING = "exam.result.loading"
    const val EXAM_RESULT_NO_REVIEWABLE = "exam.result.noReviewable"
    /**
     * redrillFailed and redrill are separate endings. ungraded, below, closes this result group.
     */
    const val EXAM_RESULT_REDRILL_FAILED = "exam.result.redrillFailed"
    const val EXAM_RESULT_REDRILL = "exam.result.redrill"
    const val EXAM_RESULT_UNGRADED = "exam.result.ungraded"
    /**
     * The two exam notices end in readFailed and resultReadFailed under exam.notice.
     */
    const val EXAM_NOTICE_READ_FAILED = "exam.notice.readFailed"
    const val EXAM_NOTICE_RESULT_READ_FAILED = "exam.notice.resultReadFailed"
    /**
     * These notice keys come from several areas. capture.saved.notice.newSelectionFailed is the
     * only notice nested under capture.saved rather than capture.notice. capture.notice.linkFailed
     * and capture.saved.linkFailed are two different link-failure keys.
     */
    const val BACKUP_NOTICE_FAILED = "backup.notice.failed"
    const val CAPTURE_NOTICE_LINK_FAILED = "capture.notice.linkFailed"
    const val CAPTURE_NOTICE_IMPORT_FAILED = "capture.notice.importFailed"
    const val CAPTURE_NOTICE_SAVE_FAILED = "capture.notice.saveFailed"
    const val CAPTURE_SAVED_NOTICE_NEW_SELECTION_FAILED = "capture.saved.notice.newSelectionFailed"
    /**
     * notify.channel and notify.body are distinct from notify.generation.channel and
     * notify.generation.body further down.
     */
    const val NOTIFY_CHANNEL = "notify.channel"
    const val NOTIFY_BODY = "notify.body"
    /**
     * capture.page.prev is declared here, while its sibling capture.page.next is declared among
     * the preview keys.
     */
    const val CAPTURE_PAGE_PREV = "capture.page.prev"
    /**
     * exam.generating and review.generating are separate keys. exam.generate is also the prefix of
     * exam.generate.hint.
     */
    const val EXAM_GENERATING = "exam.generating"
    /**
     * The four exam notices here end in subjectRequired, generated, generateIncomplete and
     * retryHint.
     */
    const val EXAM_NOTICE_SUBJECT_REQUIRED = "exam.notice.subjectRequired"
    const val EXAM_NOTICE_GENERATED = "exam.notice.generated"
    const val EXAM_NOTICE_GENERATE_INCOMPLETE = "exam.notice.generateIncomplete"
    const val EXAM_NOTICE_RETRY_HINT = "exam.notice.retryHint"
    const val EXAM_ENTRY_BODY = "exam.entry.body"
    const val EXAM_GENERATE = "exam.generate"

    /**
     * chat.empty.title and chat.empty.body are declared here, apart from the main chat block.
     */
    const val CHAT_EMPTY_TITLE = "chat.empty.title"
    const val CHAT_EMPTY_BODY = "chat.empty.body"
    /**
     * The four export status endings are corrected, ready, failed and queued. The service.history
     * image keys further down use failed, queued, ready and rendering, so the two sets share three
     * endings but remain separate entries.
     */
    const val CHAT_EXPORT_STATUS_CORRECTED = "chat.export.status.corrected"
    const val CHAT_EXPORT_STATUS_READY = "chat.export.status.ready"
    const val CHAT_EXPORT_STATUS_FAILED = "chat.export.status.failed"
    const val CHAT_EXPORT_STATUS_QUEUED = "chat.export.status.queued"
    /**
     * model.required sits under model, separate from capture.noModel below.
     */
    const val MODEL_REQUIRED = "model.required"

    /**
     * The capture keys continue with pending pages, import, camera permission, saved notices,
     * limits, camera and album, linked material, page actions, recognition, camera and crop
     * controls.
     */
    const val CAPTURE_PENDING_PAGES = "capture.pendingPages"
    const val CAPTURE_IMPORTED = "capture.imported"
    /**
     * capture.cameraDenied, capture.camera.unavailable, capture.camera.failed and
     * service.photo.cameraPermission are four separate camera-related keys.
     */
    const val CAPTURE_CAMERA_DENIED = "capture.cameraDenied"
    const val CAPTURE_QUESTION_SAVED = "capture.questionSaved"
    const val CAPTURE_ANSWER_SAVED = "capture.answerSaved"
    const val CAPTURE_SAVED_ELSEWHERE = "capture.savedElsewhere"
    /**
     * capture.hint.limits is the only key under capture.hint.
     */
    const val CAPTURE_HINT_LIMITS = "capture.hint.limits"
    const val CAPTURE_OPEN_CAMERA = "capture.openCamera"
    const val CAPTURE_ALBUM = "capture.album"
    /**
     * The four linked keys end in label, none, action and hint. capture.saved.linked and its
     * siblings further down form another group.
     */
    const val CAPTURE_LINKED_LABEL = "capture.linked.label"
    const val CAPTURE_LINKED_NONE = "capture.linked.none"
    const val CAPTURE_LINKED_ACTION = "capture.linked.action"
    const val CAPTURE_LINKED_HINT = "capture.linked.hint"
    /**
     * The page action keys are crop, moveUp, remove and reselect. Among these keys, page order is
     * covered by moveUp alone.
     */
    const val CAPTURE_PAGE_CROP = "capture.page.crop"
    const val CAPTURE_PAGE_MOVE_UP = "capture.page.moveUp"
    const val CAPTURE_PAGE_REMOVE = "capture.page.remove"
    const val CAPTURE_PAGE_RESELECT = "capture.page.reselect"
    /**
     * capture.noModel, recognizeFailed, busy and sendSelected are direct children of capture.
     */
    const val CAPTURE_NO_MODEL = "capture.noModel"
    const val CAPTURE_RECOGNIZE_FAILED = "capture.recognizeFailed"
    const val CAPTURE_BUSY = "capture.busy"
    const val CAPTURE_SEND_SELECTED = "capture.sendSelected"
    /**
     * The five camera keys end in unavailable, failed, saving, shoot and cancel.
     * capture.camera.cancel, capture.crop.cancel and common.cancel are three different cancel
     * keys.
     */
    const val CAPTURE_CAMERA_UNAVAILABLE = "capture.camera.unavailable"
    const val CAPTURE_CAMERA_FAILED = "capture.camera.failed"
    const val CAPTURE_CAMERA_SAVING = "capture.camera.saving"
    const val CAPTURE_CAMERA_SHOOT = "capture.camera.shoot"
    const val CAPTURE_CAMERA_CANCEL = "capture.camera.cancel"
    /**
     * The crop edges are named as two pairs, leftRight and topBottom. service.photo.* further down
     * uses four separate edge keys instead.
     */
    const val CAPTURE_CROP_LEFT_RIGHT = "capture.crop.leftRight"
    const val CAPTURE_CROP_TOP_BOTTOM = "capture.crop.topBottom"
    const val CAPTURE_CROP_FAILED = "capture.crop.failed"
    const val CAPTURE_CROP_SAVE = "capture.crop.save"
    /**
     * capture.crop.rotateSave and capture.crop.save are separate actions under capture.crop.
     */
    const val CAPTURE_CROP_ROTATE_SAVE = "capture.crop.rotateSave"
    const val CAPTURE_CROP_CANCEL = "capture.crop.cancel"
    /**
     * The constant name has no CROP in it, but the value is capture.crop.useOriginal, so trace
     * this key by its string. capture.preview.reuseOriginal is a different key.
     */
    const val CAPTURE_USE_ORIGINAL = "capture.crop.useOriginal"
    /**
     * chat.photo.review is declared here among the capture review keys.
     */
    const val CHAT_PHOTO_REVIEW = "chat.photo.review"
    /**
     * The 13 review keys here cover the intro, multi-question and missing-question notices,
     * question, conditions and span labels and checks, locate, transcript and confirm. Nine more
     * capture.review keys are declared further down.
     */
    const val CAPTURE_REVIEW_INTRO = "capture.review.intro"
    const val CAPTURE_REVIEW_MULTI_QUESTION = "capture.review.multiQuestion"
    const val CAPTURE_REVIEW_MISSING_QUESTION = "capture.review.missingQuestion"
    /**
     * The question keys end in questionLabel and questionChecked. The span keys end in spanTitle,
     * spanUncertain and spanChecked.
     */
    const val CAPTURE_REVIEW_QUESTION_LABEL = "capture.review.questionLabel"
    const val CAPTURE_REVIEW_QUESTION_CHECKED = "capture.review.questionChecked"
    /**
     * conditionsLabel and conditionsKey are separate endings under capture.review.
     */
    const val CAPTURE_REVIEW_CONDITIONS_LABEL = "capture.review.conditionsLabel"
    const val CAPTURE_REVIEW_SPAN_TITLE = "capture.review.spanTitle"
    const val CAPTURE_REVIEW_SPAN_UNCERTAIN = "capture.review.spanUncertain"
    /**
     * capture.review.locate and practice.assessment.locate are distinct keys.
     */
    const val CAPTURE_REVIEW_LOCATE = "capture.review.locate"
    const val CAPTURE_REVIEW_TRANSCRIPT = "capture.review.transcript"
    const val CAPTURE_REVIEW_SPAN_CHECKED = "capture.review.spanChecked"
    const val CAPTURE_REVIEW_CONDITIONS_KEY = "capture.review.conditionsKey"
    const val CAPTURE_REVIEW_CONFIRM = "capture.review.confirm"
    /**
     * The nine capture.saved keys cover version, confirmed and unconfirmed, uncertainPrefix,
     * readyToGrade and notGradable, and the three link keys.
     */
    const val CAPTURE_SAVED_VERSION = "capture.saved.version"
    const val CAPTURE_SAVED_CONFIRMED = "capture.saved.confirmed"
    const val CAPTURE_SAVED_UNCONFIRMED = "capture.saved.unconfirmed"
    const val CAPTURE_SAVED_UNCERTAIN_PREFIX = "capture.saved.uncertainPrefix"
    const val CAPTURE_SAVED_READY_TO_GRADE = "capture.saved.readyToGrade"
    const val CAPTURE_SAVED_NOT_GRADABLE = "capture.saved.notGradable"
    /**
     * capture.saved.linked, linkFailed and linkAction are separate from capture.linked.* and
     * capture.notice.linkFailed.
     */
    const val CAPTURE_SAVED_LINKED = "capture.saved.linked"
    const val CAPTURE_SAVED_LINK_FAILED = "capture.saved.linkFailed"
    const val CAPTURE_SAVED_LINK_ACTION = "capture.saved.linkAction"
    /**
     * The preview keys cover the content description, failed, loading, position, a page pair, two
     * zoom modes, reusing the original, a zoom hint and close.
     */
    const val CAPTURE_PREVIEW_CONTENT_DESCRIPTION = "capture.preview.contentDescription"
    const val CAPTURE_PREVIEW_FAILED = "capture.preview.failed"
    const val CAPTURE_PREVIEW_LOADING = "capture.preview.loading"
    const val CAPTURE_PREVIEW_POSITION = "capture.preview.position"
    /**
     * capture.page.next sits in the capture.page branch even though it is declared among the
     * preview keys. Its sibling is capture.page.prev.
     */
    const val CAPTURE_PAGE_NEXT = "capture.page.next"
    const val CAPTURE_PREVIEW_PAGE_PAIR = "capture.preview.pagePair"
    /**
     * zoomOriginal and zoomSelection are the two zoom endings, and zoomHint is a third key beside
     * them.
     */
    const val CAPTURE_PREVIEW_ZOOM_ORIGINAL = "capture.preview.zoomOriginal"
    const val CAPTURE_PREVIEW_ZOOM_SELECTION = "capture.preview.zoomSelection"
    const val CAPTURE_PREVIEW_REUSE_ORIGINAL = "capture.preview.reuseOriginal"
    const val CAPTURE_PREVIEW_ZOOM_HINT = "capture.preview.zoomHint"
    const val CAPTURE_PREVIEW_CLOSE = "capture.preview.close"
    /**
     * The 13 export.viewer keys cover the content description, reading, saving, sharing, a legacy
     * file name, loading and a required save location.
     */
    const val EXPORT_VIEWER_CONTENT_DESCRIPTION = "export.viewer.contentDescription"
    const val EXPORT_VIEWER_READ_FAILED = "export.viewer.readFailed"
    /**
     * savedTo and savedToAlbum are separate endings, so each outcome has its own text.
     */
    const val EXPORT_VIEWER_SAVED_TO = "export.viewer.savedTo"
    const val EXPORT_VIEWER_SAVE_FAILED = "export.viewer.saveFailed"
    /**
     * shareChooser, shareFailed and share are three separate keys under export.viewer.
     */
    const val EXPORT_VIEWER_SHARE_CHOOSER = "export.viewer.shareChooser"
    const val EXPORT_VIEWER_SHARE_FAILED = "export.viewer.shareFailed"
    const val EXPORT_VIEWER_SHARE = "export.viewer.share"
    const val EXPORT_VIEWER_LEGACY_FILE_NAME = "export.viewer.legacyFileName"
    const val EXPORT_VIEWER_SAVED_TO_ALBUM = "export.viewer.savedToAlbum"
    /**
     * export.viewer.save and export.viewer.saveAs are separate actions.
     */
    const val EXPORT_VIEWER_SAVE = "export.viewer.save"
    const val EXPORT_VIEWER_SAVE_AS = "export.viewer.saveAs"
    const val EXPORT_VIEWER_LOADING = "export.viewer.loading"
    const val EXPORT_VIEWER_SAVE_LOCATION_REQUIRED = "export.viewer.saveLocationRequired"
    /**
     * The 17 backup keys cover export and restore results, a default file name, the export,
     * restore and desktop-import actions, an intro, and ten keys under backup.delete.
     */
    const val BACKUP_EXPORTED = "backup.exported"
    const val BACKUP_RESTORED = "backup.restored"
    const val BACKUP_DEFAULT_FILE_NAME = "backup.defaultFileName"
    const val BACKUP_EXPORT = "backup.export"
    const val BACKUP_RESTORE = "backup.restore"
    const val BACKUP_IMPORT_DESKTOP = "backup.importDesktop"
    const val BACKUP_INTRO = "backup.intro"
    /**
     * The ten delete endings are intro, previewNotice, preview, plan, conflict, expanded, expand,
     * done, confirm and cancel. backup.delete.cancel is separate from common.cancel.
     */
    const val BACKUP_DELETE_INTRO = "backup.delete.intro"
    const val BACKUP_DELETE_PREVIEW_NOTICE = "backup.delete.previewNotice"
    const val BACKUP_DELETE_PREVIEW = "backup.delete.preview"
    const val BACKUP_DELETE_PLAN = "backup.delete.plan"
    const val BACKUP_DELETE_CONFLICT = "backup.delete.conflict"
    /**
     * expanded and expand differ only by a suffix. Each is its own whole key.
     */
    const val BACKUP_DELETE_EXPANDED = "backup.delete.expanded"
    const val BACKUP_DELETE_EXPAND = "backup.delete.expand"
    const val BACKUP_DELETE_DONE = "backup.delete.done"
    const val BACKUP_DELETE_CONFIRM = "backup.delete.confirm"
    const val BACKUP_DELETE_CANCEL = "backup.delete.cancel"
    /**
     * The 25 updates keys cover a notice, installed and current versions, an intro, the update
     * source, checking, import, notes, offers, install, version rows, activation, rollback and gc.
     */
    const val UPDATES_NOTICE_FAILED = "updates.notice.failed"
    const val UPDATES_INSTALLED_LOCAL = "updates.installedLocal"
    const val UPDATES_CURRENT_VERSION = "updates.currentVersion"
    const val UPDATES_NO_VERSION = "updates.noVersion"
    const val UPDATES_INTRO = "updates.intro"
    /**
     * The four source endings are enable, address, saved and save.
     */
    const val UPDATES_SOURCE_ENABLE = "updates.source.enable"
    const val UPDATES_SOURCE_ADDRESS = "updates.source.address"
    const val UPDATES_SOURCE_SAVED = "updates.source.saved"
    const val UPDATES_SOURCE_SAVE = "updates.source.save"
    /**
     * updates.check is a bare key and also the prefix of updates.check.none and
     * updates.check.done. The same holds for updates.rollback and updates.gc with their .done
     * children.
     */
    const val UPDATES_CHECK_NONE = "updates.check.none"
    const val UPDATES_CHECK_DONE = "updates.check.done"
    const val UPDATES_CHECK = "updates.check"
    const val UPDATES_IMPORT = "updates.import"
    const val UPDATES_NOTES_NONE = "updates.notes.none"
    /**
     * updates.offer.size and updates.offer.install share the offer branch. updates.install.done
     * sits in a different branch.
     */
    const val UPDATES_OFFER_SIZE = "updates.offer.size"
    const val UPDATES_INSTALL_DONE = "updates.install.done"
    const val UPDATES_OFFER_INSTALL = "updates.offer.install"
    /**
     * updates.installed and updates.installedLocal are separate keys.
     */
    const val UPDATES_INSTALLED = "updates.installed"
    /**
     * updates.versionRow.active and updates.versionRow.activate differ by a few letters and are
     * separate keys.
     */
    const val UPDATES_VERSION_ROW_ACTIVE = "updates.versionRow.active"
    const val UPDATES_ACTIVATE_DONE = "updates.activate.done"
    const val UPDATES_VERSION_ROW_ACTIVATE = "updates.versionRow.activate"
    const val UPDATES_ROLLBACK_DONE = "updates.rollback.done"
    const val UPDATES_ROLLBACK = "updates.rollback"
    const val UPDATES_GC_DONE = "updates.gc.done"
    const val UPDATES_GC = "updates.gc"
    /**
     * The three practice notices end in failed, needsQuestion and needsRelink.
     */
    const val PRACTICE_NOTICE_FAILED = "practice.notice.failed"
    const val PRACTICE_NOTICE_NEEDS_QUESTION = "practice.notice.needsQuestion"
    const val PRACTICE_NOTICE_NEEDS_RELINK = "practice.notice.needsRelink"
    /**
     * The eight submission endings are intro, steps, saved, confirm, capture, assess, answer and
     * busy.
     */
    const val PRACTICE_SUBMISSION_INTRO = "practice.submission.intro"
    const val PRACTICE_SUBMISSION_STEPS = "practice.submission.steps"
    const val PRACTICE_SUBMISSION_SAVED = "practice.submission.saved"
    const val PRACTICE_SUBMISSION_CONFIRM = "practice.submission.confirm"
    const val PRACTICE_SUBMISSION_CAPTURE = "practice.submission.capture"
    const val PRACTICE_SUBMISSION_ASSESS = "practice.submission.assess"
    const val PRACTICE_SUBMISSION_ANSWER = "practice.submission.answer"
    const val PRACTICE_SUBMISSION_BUSY = "practice.submission.busy"
    /**
     * The 13 practice.assessment keys include the correct and qualitative outcomes, support
     * levels, locate, consequence, key and an advice prefix.
     */
    const val PRACTICE_ASSESSMENT_VIEW_CHAT = "practice.assessment.viewChat"
    const val PRACTICE_ASSESSMENT_RECHECK = "practice.assessment.recheck"
    const val PRACTICE_ASSESSMENT_NOT_SAVED = "practice.assessment.notSaved"
    const val PRACTICE_ASSESSMENT_CORRECT = "practice.assessment.correct"
    const val PRACTICE_ASSESSMENT_QUALITATIVE = "practice.assessment.qualitative"
    const val PRACTICE_ASSESSMENT_CORRECT_FIRST = "practice.assessment.correctFirst"
    const val PRACTICE_ASSESSMENT_SUPPORT_UNKNOWN = "practice.assessment.supportUnknown"
    /**
     * independent and assisted appear here under practice.assessment, and again as review.* keys
     * and review.result.level.* keys. These are three separate sets of entries.
     */
    const val PRACTICE_ASSESSMENT_INDEPENDENT = "practice.assessment.independent"
    const val PRACTICE_ASSESSMENT_ASSISTED = "practice.assessment.assisted"
    const val PRACTICE_ASSESSMENT_LOCATE = "practice.assessment.locate"
    const val PRACTICE_ASSESSMENT_CONSEQUENCE = "practice.assessment.consequence"
    const val PRACTICE_ASSESSMENT_KEY = "practice.assessment.key"
    const val PRACTICE_ASSESSMENT_ADVICE_PREFIX = "practice.assessment.advicePrefix"
    /**
     * The 17 review.result keys cover papers, the summary tab and summary, recheck, evidence,
     * excluded items, five levels, a row, unknown knowledge, a practice note, a set index,
     * coverage and an action.
     */
    const val REVIEW_RESULT_PAPERS = "review.result.papers"
    const val REVIEW_RESULT_SUMMARY_TAB = "review.result.summaryTab"
    const val REVIEW_RESULT_SUMMARY = "review.result.summary"
    const val REVIEW_RESULT_RECHECK = "review.result.recheck"
    const val REVIEW_RESULT_EVIDENCE = "review.result.evidence"
    const val REVIEW_RESULT_EXCLUDED = "review.result.excluded"
    /**
     * The five level endings are explained, assisted, independent, consolidated and unstarted. The
     * review.* set further down has explained, assisted, independent and consolidated plus
     * unknown, so the two sets differ in one ending.
     */
    const val REVIEW_RESULT_LEVEL_EXPLAINED = "review.result.level.explained"
    const val REVIEW_RESULT_LEVEL_ASSISTED = "review.result.level.assisted"
    const val REVIEW_RESULT_LEVEL_INDEPENDENT = "review.result.level.independent"
    const val REVIEW_RESULT_LEVEL_CONSOLIDATED = "review.result.level.consolidated"
    const val REVIEW_RESULT_LEVEL_UNSTARTED = "review.result.level.unstarted"
    const val REVIEW_RESULT_ROW = "review.result.row"
    const val REVIEW_RESULT_UNKNOWN_KNOWLEDGE = "review.result.unknownKnowledge"
    const val REVIEW_RESULT_PRACTICE_NOTE = "review.result.practiceNote"
    const val REVIEW_RESULT_SET_INDEX = "review.result.setIndex"
    const val REVIEW_RESULT_COVERAGE = "review.result.coverage"
    const val REVIEW_RESULT_ACTION = "review.result.action"
    /**
     * The eleven notify keys cover the reminder title, the generation channel and body, background
     * settings and a hint, four diagnostics, a toggle and a test.
     */
    const val NOTIFY_REMINDER_TITLE = "notify.reminder.title"
    const val NOTIFY_GENERATION_CHANNEL = "notify.generation.channel"
    const val NOTIFY_GENERATION_BODY = "notify.generation.body"
    const val NOTIFY_BACKGROUND_SETTINGS = "notify.background.settings"
    const val NOTIFY_BACKGROUND_HINT = "notify.background.hint"
    /**
     * The four diagnostic endings are notEnabled, permissionDenied, scheduled and
     * scheduledChecked.
     */
    const val NOTIFY_DIAGNOSTIC_NOT_ENABLED = "notify.diagnostic.notEnabled"
    const val NOTIFY_DIAGNOSTIC_PERMISSION_DENIED = "notify.diagnostic.permissionDenied"
    const val NOTIFY_DIAGNOSTIC_SCHEDULED = "notify.diagnostic.scheduled"
    const val NOTIFY_DIAGNOSTIC_SCHEDULED_CHECKED = "notify.diagnostic.scheduledChecked"
    const val NOTIFY_TOGGLE = "notify.toggle"
    const val NOTIFY_TEST = "notify.test"
    /**
     * The ten export.section endings are completion, question, practice, submission, student,
     * teacher, transcript, corrected, shared and uncertain.
     */
    const val EXPORT_SECTION_COMPLETION = "export.section.completion"
    const val EXPORT_SECTION_QUESTION = "export.section.question"
    const val EXPORT_SECTION_PRACTICE = "export.section.practice"
    const val EXPORT_SECTION_SUBMISSION = "export.section.submission"
    const val EXPORT_SECTION_STUDENT = "export.section.student"
    const val EXPORT_SECTION_TEACHER = "export.section.teacher"
    const val EXPORT_SECTION_TRANSCRIPT = "export.section.transcript"
    const val EXPORT_SECTION_CORRECTED = "export.section.corrected"
    const val EXPORT_SECTION_SHARED = "export.section.shared"
    const val EXPORT_SECTION_UNCERTAIN = "export.section.uncertain"
    /**
     * export.image.original and export.image.selected are the two image keys. The footer keys that
     * follow are count, complete and progress.
     */
    const val EXPORT_IMAGE_ORIGINAL = "export.image.original"
    const val EXPORT_IMAGE_SELECTED = "export.image.selected"
    const val EXPORT_FOOTER_COUNT = "export.footer.count"
    /**
     * export.footer.complete and export.footer.progress are distinct from chat.export.complete and
     * chat.export.progress.
     */
    const val EXPORT_FOOTER_COMPLETE = "export.footer.complete"
    const val EXPORT_FOOTER_PROGRESS = "export.footer.progress"
    /**
     * The numeral keys run from common.numeral.1 to common.numeral.6. A number outside 1 to 6 has
     * no key here, and the digit is the last segment of the string.
     */
    const val COMMON_NUMERAL_1 = "common.numeral.1"
    const val COMMON_NUMERAL_2 = "common.numeral.2"
    const val COMMON_NUMERAL_3 = "common.numeral.3"
    const val COMMON_NUMERAL_4 = "common.numeral.4"
    const val COMMON_NUMERAL_5 = "common.numeral.5"
    const val COMMON_NUMERAL_6 = "common.numeral.6"
    /**
     * These nine capture.review keys cover batch intro and confirm, select all, single confirm,
     * incomplete, needsReview, rephoto, an options label and an unknown reason. singleConfirm and
     * batchConfirm are separate from capture.review.confirm above.
     */
    const val CAPTURE_REVIEW_BATCH_INTRO = "capture.review.batchIntro"
    const val CAPTURE_REVIEW_SELECT_ALL = "capture.review.selectAll"
    const val CAPTURE_REVIEW_BATCH_CONFIRM = "capture.review.batchConfirm"
    const val CAPTURE_REVIEW_SINGLE_CONFIRM = "capture.review.singleConfirm"
    const val CAPTURE_REVIEW_INCOMPLETE = "capture.review.incomplete"
    const val CAPTURE_REVIEW_NEEDS_REVIEW = "capture.review.needsReview"
    const val CAPTURE_REVIEW_REPHOTO = "capture.review.rephoto"
    const val CAPTURE_REVIEW_OPTIONS_LABEL = "capture.review.optionsLabel"
    const val CAPTURE_REVIEW_UNKNOWN_REASON = "capture.review.unknownReason"
    /**
     * The 15 queue endings are title, start, next, skip, pause, resume, done, waiting, active,
     * explained, skipped, attention, remove, up and toggle. skip and skipped are separate keys.
     */
    const val CHAT_QUEUE_TITLE = "chat.queue.title"
    const val CHAT_QUEUE_START = "chat.queue.start"
    const val CHAT_QUEUE_NEXT = "chat.queue.next"
    const val CHAT_QUEUE_SKIP = "chat.queue.skip"
    const val CHAT_QUEUE_PAUSE = "chat.queue.pause"
    const val CHAT_QUEUE_RESUME = "chat.queue.resume"
    const val CHAT_QUEUE_DONE = "chat.queue.done"
    /**
     * The endings waiting, active, explained, skipped and attention sit directly under chat.queue,
     * beside the action keys.
     */
    const val CHAT_QUEUE_WAITING = "chat.queue.waiting"
    const val CHAT_QUEUE_ACTIVE = "chat.queue.active"
    const val CHAT_QUEUE_EXPLAINED = "chat.queue.explained"
    const val CHAT_QUEUE_SKIPPED = "chat.queue.skipped"
    const val CHAT_QUEUE_ATTENTION = "chat.queue.attention"
    const val CHAT_QUEUE_REMOVE = "chat.queue.remove"
    /**
     * chat.queue.up is the only reordering key in the queue group.
     */
    const val CHAT_QUEUE_UP = "chat.queue.up"
    const val CHAT_QUEUE_TOGGLE = "chat.queue.toggle"
    /**
     * chat.photo.retry is the last chat.photo key and is declared apart from its siblings.
     */
    const val CHAT_PHOTO_RETRY = "chat.photo.retry"
    /**
     * The five review keys here are unknown, explained, assisted, independent and consolidated,
     * directly under review.
     */
    const val REVIEW_UNKNOWN = "review.unknown"
    const val REVIEW_EXPLAINED = "review.explained"
    const val REVIEW_ASSISTED = "review.assisted"
    const val REVIEW_INDEPENDENT = "review.independent"
    const val REVIEW_CONSOLIDATED = "review.consolidated"
    /**
     * The nine teacher keys are choose, change, course, textbook, term, progress, save, activity
     * and unknown. teacher.auxiliary and teacher.removeAuxiliary follow the activity keys below.
     */
    const val TEACHER_CHOOSE = "teacher.choose"
    const val TEACHER_CHANGE = "teacher.change"
    const val TEACHER_COURSE = "teacher.course"
    const val TEACHER_TEXTBOOK = "teacher.textbook"
    const val TEACHER_TERM = "teacher.term"
    const val TEACHER_PROGRESS = "teacher.progress"
    const val TEACHER_SAVE = "teacher.save"
    const val TEACHER_ACTIVITY = "teacher.activity"
    const val TEACHER_UNKNOWN = "teacher.unknown"
    /**
     * exam.score.pending is the only key under exam.score.
     */
    const val EXAM_SCORE_PENDING = "exam.score.pending"
    /**
     * The ten activity keys sit directly under activity. Five of them are written with hyphens
     * (worked-example, code-review, score-reading, art-review, movement-plan) rather than camel
     * case, and must be matched exactly.
     */
    const val ACTIVITY_REVISION = "activity.revision"
    const val ACTIVITY_READING = "activity.reading"
    const val ACTIVITY_WORKED_EXAMPLE = "activity.worked-example"
    const val ACTIVITY_EXPERIMENT = "activity.experiment"
    const val ACTIVITY_EVIDENCE = "activity.evidence"
    const val ACTIVITY_CODE_REVIEW = "activity.code-review"
    const val ACTIVITY_DESIGN = "activity.design"
    const val ACTIVITY_SCORE_READING = "activity.score-reading"
    const val ACTIVITY_ART_REVIEW = "activity.art-review"
    const val ACTIVITY_MOVEMENT_PLAN = "activity.movement-plan"
    /**
     * teacher.auxiliary and teacher.removeAuxiliary are teacher keys declared after the activity
     * keys.
     */
    const val TEACHER_AUXILIARY = "teacher.auxiliary"
    const val TEACHER_REMOVE_AUXILIARY = "teacher.removeAuxiliary"
    /**
     * From here to the end, every key starts with service. Keys group by the second segment:
     * account, activity, bill, closed, common, content, course, error, history, learning, legacy,
     * login, verification, mine, money, order, photo, privacy, records, run, shell and wallet.
     */
    const val SERVICE_ACCOUNT_COURSE_CONTEXT = "service.account.courseContext"
    const val SERVICE_ACCOUNT_CURRENT_PROFILE = "service.account.currentProfile"
    const val SERVICE_ACCOUNT_DEVICE_AND_PRIVACY = "service.account.deviceAndPrivacy"
    const val SERVICE_ACCOUNT_HELP_BODY = "service.account.helpBody"
    const val SERVICE_ACCOUNT_HELP_TITLE = "service.account.helpTitle"
    /**
     * The learning-grade keys join their qualifiers by camel case (learningGradeChoice,
     * learningGradeSaved and so on) rather than nesting them, so service.account.learningGrade is
     * not a path prefix of its variants.
     */
    const val SERVICE_ACCOUNT_LEARNING_GRADE = "service.account.learningGrade"
    const val SERVICE_ACCOUNT_LEARNING_GRADE_CHOICE = "service.account.learningGradeChoice"
    const val SERVICE_ACCOUNT_LEARNING_GRADE_CONTINUE = "service.account.learningGradeContinue"
    const val SERVICE_ACCOUNT_LEARNING_GRADE_DESCRIPTION = "service.account.learningGradeDescription"
    const val SERVICE_ACCOUNT_LEARNING_GRADE_SAVED = "service.account.learningGradeSaved"
    const val SERVICE_ACCOUNT_LEARNING_GRADE_UNAVAILABLE = "service.account.learningGradeUnavailable"
    const val SERVICE_ACCOUNT_LEARNING_GRADE_UNSET = "service.account.learningGradeUnset"
    /**
     * There are two term keys, learningTermFirst and learningTermSecond.
     */
    const val SERVICE_ACCOUNT_LEARNING_TERM_FIRST = "service.account.learningTermFirst"
    const val SERVICE_ACCOUNT_LEARNING_TERM_SECOND = "service.account.learningTermSecond"
    const val SERVICE_ACCOUNT_LOCAL_HISTORY = "service.account.localHistory"
    /**
     * service.account.verification and service.account.verified are separate from the
     * service.verification.* group further down.
     */
    const val SERVICE_ACCOUNT_VERIFICATION = "service.account.verification"
    const val SERVICE_ACCOUNT_VERIFIED = "service.account.verified"
    const val SERVICE_ACCOUNT_PRIVACY_ACTIONS = "service.account.privacyActions"
    const val SERVICE_ACCOUNT_SERVICE_HELP = "service.account.serviceHelp"
    const val SERVICE_ACCOUNT_SIGN_OUT = "service.account.signOut"
    /**
     * The ticket keys are submitTicket plus ticketDescription, ticketReply, ticketSend,
     * ticketSubmitted and ticketTitle.
     */
    const val SERVICE_ACCOUNT_SUBMIT_TICKET = "service.account.submitTicket"
    const val SERVICE_ACCOUNT_SUPPORT = "service.account.support"
    const val SERVICE_ACCOUNT_TICKET_DESCRIPTION = "service.account.ticketDescription"
    const val SERVICE_ACCOUNT_TICKET_REPLY = "service.account.ticketReply"
    const val SERVICE_ACCOUNT_TICKET_SEND = "service.account.ticketSend"
    const val SERVICE_ACCOUNT_TICKET_SUBMITTED = "service.account.ticketSubmitted"
    const val SERVICE_ACCOUNT_TICKET_TITLE = "service.account.ticketTitle"
    /**
     * The five service.activity endings are assessment, concept, exam, problem and review.
     */
    const val SERVICE_ACTIVITY_ASSESSMENT = "service.activity.assessment"
    const val SERVICE_ACTIVITY_CONCEPT = "service.activity.concept"
    const val SERVICE_ACTIVITY_EXAM = "service.activity.exam"
    const val SERVICE_ACTIVITY_PROBLEM = "service.activity.problem"
    const val SERVICE_ACTIVITY_REVIEW = "service.activity.review"
    /**
     * The nine bill endings are debit, empty, four legacy keys, original, recent and reversed.
     */
    const val SERVICE_BILL_DEBIT = "service.bill.debit"
    const val SERVICE_BILL_EMPTY = "service.bill.empty"
    const val SERVICE_BILL_LEGACY_DESCRIPTION = "service.bill.legacyDescription"
    const val SERVICE_BILL_LEGACY_DETAILS = "service.bill.legacyDetails"
    const val SERVICE_BILL_LEGACY_LABEL = "service.bill.legacyLabel"
    const val SERVICE_BILL_LEGACY_TITLE = "service.bill.legacyTitle"
    const val SERVICE_BILL_ORIGINAL = "service.bill.original"
    const val SERVICE_BILL_RECENT = "service.bill.recent"
    const val SERVICE_BILL_REVERSED = "service.bill.reversed"
    /**
     * The nine closed endings are description, three result keys, three no-result keys, signOut
     * and title. service.closed.signOut and service.account.signOut are separate keys.
     */
    const val SERVICE_CLOSED_DESCRIPTION = "service.closed.description"
    const val SERVICE_CLOSED_INVOICE_RESULTS = "service.closed.invoiceResults"
    const val SERVICE_CLOSED_NO_INVOICES = "service.closed.noInvoices"
    const val SERVICE_CLOSED_NO_ORDERS = "service.closed.noOrders"
    const val SERVICE_CLOSED_NO_REFUNDS = "service.closed.noRefunds"
    const val SERVICE_CLOSED_REFUND_RESULTS = "service.closed.refundResults"
    const val SERVICE_CLOSED_SIGN_OUT = "service.closed.signOut"
    const val SERVICE_CLOSED_TITLE = "service.closed.title"
    const val SERVICE_CLOSED_TOPUP_RESULTS = "service.closed.topupResults"
    /**
     * service.common holds back, choose, close, gotIt, invalidPoints and save. These are separate
     * from common.back and common.cancel.
     */
    const val SERVICE_COMMON_BACK = "service.common.back"
    const val SERVICE_COMMON_CHOOSE = "service.common.choose"
    const val SERVICE_COMMON_CLOSE = "service.common.close"
    const val SERVICE_COMMON_GOT_IT = "service.common.gotIt"
    const val SERVICE_COMMON_INVALID_POINTS = "service.common.invalidPoints"
    const val SERVICE_COMMON_SAVE = "service.common.save"
    /**
     * The 36 service.content keys include several near pairs that are distinct entries: answer and
     * correctAnswer, hint and hintPrompt, reason and reasoning, mistakes and commonErrors.
     */
    const val SERVICE_CONTENT_ADVICE = "service.content.advice"
    const val SERVICE_CONTENT_ANSWER = "service.content.answer"
    const val SERVICE_CONTENT_BLUEPRINT = "service.content.blueprint"
    const val SERVICE_CONTENT_CHECK = "service.content.check"
    const val SERVICE_CONTENT_COMMON_ERRORS = "service.content.commonErrors"
    const val SERVICE_CONTENT_CONDITIONS = "service.content.conditions"
    const val SERVICE_CONTENT_CONNECTIONS = "service.content.connections"
    const val SERVICE_CONTENT_CORRECT_ANSWER = "service.content.correctAnswer"
    const val SERVICE_CONTENT_EVIDENCE = "service.content.evidence"
    const val SERVICE_CONTENT_EXAMPLES = "service.content.examples"
    const val SERVICE_CONTENT_EXPLANATION = "service.content.explanation"
    const val SERVICE_CONTENT_FEEDBACK = "service.content.feedback"
    const val SERVICE_CONTENT_GOAL = "service.content.goal"
    const val SERVICE_CONTENT_HINT = "service.content.hint"
    const val SERVICE_CONTENT_HINT_PROMPT = "service.content.hintPrompt"
    const val SERVICE_CONTENT_IMAGE_UNAVAILABLE = "service.content.imageUnavailable"
    const val SERVICE_CONTENT_INSTRUCTIONS = "service.content.instructions"
    const val SERVICE_CONTENT_KNOWLEDGE = "service.content.knowledge"
    const val SERVICE_CONTENT_METHODS = "service.content.methods"
    const val SERVICE_CONTENT_MISTAKES = "service.content.mistakes"
    const val SERVICE_CONTENT_PAPER = "service.content.paper"
    const val SERVICE_CONTENT_PLAN = "service.content.plan"
    const val SERVICE_CONTENT_PRACTICE = "service.content.practice"
    const val SERVICE_CONTENT_PREREQUISITES = "service.content.prerequisites"
    const val SERVICE_CONTENT_REASON = "service.content.reason"
    const val SERVICE_CONTENT_REASONING = "service.content.reasoning"
    const val SERVICE_CONTENT_REFLECTION = "service.content.reflection"
    const val SERVICE_CONTENT_RELOAD = "service.content.reload"
    const val SERVICE_CONTENT_REMEDIATION = "service.content.remediation"
    const val SERVICE_CONTENT_REPLY = "service.content.reply"
    const val SERVICE_CONTENT_SCORE = "service.content.score"
    const val SERVICE_CONTENT_SOLUTION = "service.content.solution"
    const val SERVICE_CONTENT_STEPS = "service.content.steps"
    const val SERVICE_CONTENT_SUMMARY = "service.content.summary"
    const val SERVICE_CONTENT_VERIFY = "service.content.verify"
    const val SERVICE_CONTENT_WEAKNESS = "service.content.weakness"
    /**
     * The five course endings are description, progress, subject, subjectId and title.
     */
    const val SERVICE_COURSE_DESCRIPTION = "service.course.description"
    const val SERVICE_COURSE_PROGRESS = "service.course.progress"
    const val SERVICE_COURSE_SUBJECT = "service.course.subject"
    const val SERVICE_COURSE_SUBJECT_ID = "service.course.subjectId"
    const val SERVICE_COURSE_TITLE = "service.course.title"
    /**
     * The 13 error endings are conflict, expired, forbidden, generic, insufficientBalance,
     * invalidCode, invalidInput, verificationRequired, network, rateLimited, serviceUnavailable,
     * submissionExpired and unavailable. expired and submissionExpired are separate keys.
     */
    const val SERVICE_ERROR_CONFLICT = "service.error.conflict"
    const val SERVICE_ERROR_EXPIRED = "service.error.expired"
    const val SERVICE_ERROR_FORBIDDEN = "service.error.forbidden"
    const val SERVICE_ERROR_GENERIC = "service.error.generic"
    const val SERVICE_ERROR_INSUFFICIENT_BALANCE = "service.error.insufficientBalance"
    const val SERVICE_ERROR_INVALID_CODE = "service.error.invalidCode"
    const val SERVICE_ERROR_INVALID_INPUT = "service.error.invalidInput"
    const val SERVICE_ERROR_VERIFICATION_REQUIRED = "service.error.verificationRequired"
    const val SERVICE_ERROR_NETWORK = "service.error.network"
    const val SERVICE_ERROR_RATE_LIMITED = "service.error.rateLimited"
    const val SERVICE_ERROR_SERVICE_UNAVAILABLE = "service.error.serviceUnavailable"
    const val SERVICE_ERROR_SUBMISSION_EXPIRED = "service.error.submissionExpired"
    const val SERVICE_ERROR_UNAVAILABLE = "service.error.unavailable"
    /**
     * The 21 service.history keys cover a delivered question, empty, image keys, a local-history
     * link, own answer, read failure, a read-only explanation, reload, saved process, a share
     * chooser, study records and titles.
     */
    const val SERVICE_HISTORY_DELIVERED_QUESTION = "service.history.deliveredQuestion"
    const val SERVICE_HISTORY_EMPTY = "service.history.empty"
    /**
     * The nine image keys end in imageDownload, imageFailed, imageQueued, imageReady,
     * imageRendering, imageRetry, imageStatus, imageTitle and imageUnavailable, joined by camel
     * case under service.history.
     */
    const val SERVICE_HISTORY_IMAGE_DOWNLOAD = "service.history.imageDownload"
    const val SERVICE_HISTORY_IMAGE_FAILED = "service.history.imageFailed"
    const val SERVICE_HISTORY_IMAGE_QUEUED = "service.history.imageQueued"
    const val SERVICE_HISTORY_IMAGE_READY = "service.history.imageReady"
    const val SERVICE_HISTORY_IMAGE_RENDERING = "service.history.imageRendering"
    const val SERVICE_HISTORY_IMAGE_RETRY = "service.history.imageRetry"
    const val SERVICE_HISTORY_IMAGE_STATUS = "service.history.imageStatus"
    const val SERVICE_HISTORY_IMAGE_TITLE = "service.history.imageTitle"
    const val SERVICE_HISTORY_IMAGE_UNAVAILABLE = "service.history.imageUnavailable"
    const val SERVICE_HISTORY_LOCAL_HISTORY_LINK = "service.history.localHistoryLink"
    const val SERVICE_HISTORY_OWN_ANSWER = "service.history.ownAnswer"
    const val SERVICE_HISTORY_READ_FAILED = "service.history.readFailed"
    const val SERVICE_HISTORY_READ_ONLY_EXPLANATION = "service.history.readOnlyExplanation"
    const val SERVICE_HISTORY_RELOAD = "service.history.reload"
    const val SERVICE_HISTORY_SAVED_PROCESS = "service.history.savedProcess"
    const val SERVICE_HISTORY_SHARE_CHOOSER = "service.history.shareChooser"
    const val SERVICE_HISTORY_STUDY_RECORDS = "service.history.studyRecords"
    const val SERVICE_HISTORY_TASK_TITLE = "service.history.taskTitle"
    const val SERVICE_HISTORY_TITLE = "service.history.title"
    /**
     * The 38 service.learning keys cover runs, activity, an AI notice, attempts, teacher choice
     * and change, questions, photos, the queue, recognition, resuming and revision.
     */
    const val SERVICE_LEARNING_ACTIVE_RUN = "service.learning.activeRun"
    const val SERVICE_LEARNING_ACTIVITY = "service.learning.activity"
    const val SERVICE_LEARNING_AI_NOTICE = "service.learning.aiNotice"
    const val SERVICE_LEARNING_ATTEMPT = "service.learning.attempt"
    const val SERVICE_LEARNING_AUTO_TEACHER = "service.learning.autoTeacher"
    const val SERVICE_LEARNING_CANCEL_RUN = "service.learning.cancelRun"
    /**
     * The change-teacher keys are changeTeacher plus Confirm, Description, Reason and Title.
     * newTeacher, teacherChanged and teacher are separate keys.
     */
    const val SERVICE_LEARNING_CHANGE_TEACHER = "service.learning.changeTeacher"
    const val SERVICE_LEARNING_CHANGE_TEACHER_CONFIRM = "service.learning.changeTeacherConfirm"
    const val SERVICE_LEARNING_CHANGE_TEACHER_DESCRIPTION = "service.learning.changeTeacherDescription"
    const val SERVICE_LEARNING_CHANGE_TEACHER_REASON = "service.learning.changeTeacherReason"
    const val SERVICE_LEARNING_CHANGE_TEACHER_TITLE = "service.learning.changeTeacherTitle"
    const val SERVICE_LEARNING_CONFIRMED = "service.learning.confirmed"
    const val SERVICE_LEARNING_EDIT_QUESTION = "service.learning.editQuestion"
    const val SERVICE_LEARNING_NEW_QUESTION = "service.learning.newQuestion"
    const val SERVICE_LEARNING_NEW_TEACHER = "service.learning.newTeacher"
    const val SERVICE_LEARNING_PENDING_PHOTO = "service.learning.pendingPhoto"
    const val SERVICE_LEARNING_PENDING_PHOTO_DESCRIPTION = "service.learning.pendingPhotoDescription"
    const val SERVICE_LEARNING_PHOTO = "service.learning.photo"
    const val SERVICE_LEARNING_QUESTION = "service.learning.question"
    const val SERVICE_LEARNING_QUEUE = "service.learning.queue"
    const val SERVICE_LEARNING_QUEUE_CREATED = "service.learning.queueCreated"
    const val SERVICE_LEARNING_QUEUE_CURRENT = "service.learning.queueCurrent"
    /**
     * The five recognition endings are recognitionConfirm, recognitionDescription,
     * recognitionSplit, recognitionText and recognitionTitle.
     */
    const val SERVICE_LEARNING_RECOGNITION_CONFIRM = "service.learning.recognitionConfirm"
    const val SERVICE_LEARNING_RECOGNITION_DESCRIPTION = "service.learning.recognitionDescription"
    const val SERVICE_LEARNING_RECOGNITION_SPLIT = "service.learning.recognitionSplit"
    const val SERVICE_LEARNING_RECOGNITION_TEXT = "service.learning.recognitionText"
    const val SERVICE_LEARNING_RECOGNITION_TITLE = "service.learning.recognitionTitle"
    const val SERVICE_LEARNING_RESUME = "service.learning.resume"
    const val SERVICE_LEARNING_RETRY_PHOTO = "service.learning.retryPhoto"
    /**
     * revised and revisedQuestion sit beside reviseConfirm, reviseDescription and reviseTitle. The
     * two spellings, revised and revise, start different key families.
     */
    const val SERVICE_LEARNING_REVISED = "service.learning.revised"
    const val SERVICE_LEARNING_REVISED_QUESTION = "service.learning.revisedQuestion"
    const val SERVICE_LEARNING_REVISE_CONFIRM = "service.learning.reviseConfirm"
    const val SERVICE_LEARNING_REVISE_DESCRIPTION = "service.learning.reviseDescription"
    const val SERVICE_LEARNING_REVISE_TITLE = "service.learning.reviseTitle"
    const val SERVICE_LEARNING_SUBMIT = "service.learning.submit"
    const val SERVICE_LEARNING_TEACHER = "service.learning.teacher"
    const val SERVICE_LEARNING_TEACHER_CHANGED = "service.learning.teacherChanged"
    const val SERVICE_LEARNING_TEACHER_REPLY = "service.learning.teacherReply"
    /**
     * The ten legacy endings cover a description, empty, imported, import authorization, consent
     * and selection, a preview title, read failure, a title and viewOnly.
     */
    const val SERVICE_LEGACY_DESCRIPTION = "service.legacy.description"
    const val SERVICE_LEGACY_EMPTY = "service.legacy.empty"
    const val SERVICE_LEGACY_IMPORTED = "service.legacy.imported"
    const val SERVICE_LEGACY_IMPORT_AUTHORIZATION = "service.legacy.importAuthorization"
    const val SERVICE_LEGACY_IMPORT_CONSENT = "service.legacy.importConsent"
    const val SERVICE_LEGACY_IMPORT_SELECTED = "service.legacy.importSelected"
    const val SERVICE_LEGACY_PREVIEW_TITLE = "service.legacy.previewTitle"
    const val SERVICE_LEGACY_READ_FAILED = "service.legacy.readFailed"
    const val SERVICE_LEGACY_TITLE = "service.legacy.title"
    const val SERVICE_LEGACY_VIEW_ONLY = "service.legacy.viewOnly"
    /**
     * The eleven login endings cover device choice, code entry and sending, consent, a
     * description, last login, phone, sign-in and title. service.login.sessionExpired is separate
     * from service.error.expired.
     */
    const val SERVICE_LOGIN_CHOOSE_DEVICE = "service.login.chooseDevice"
    const val SERVICE_LOGIN_CODE = "service.login.code"
    const val SERVICE_LOGIN_CODE_SENT = "service.login.codeSent"
    const val SERVICE_LOGIN_CONSENT = "service.login.consent"
    const val SERVICE_LOGIN_DESCRIPTION = "service.login.description"
    const val SERVICE_LOGIN_LAST_LOGIN = "service.login.lastLogin"
    const val SERVICE_LOGIN_PHONE = "service.login.phone"
    const val SERVICE_LOGIN_REQUEST_CODE = "service.login.requestCode"
    const val SERVICE_LOGIN_SESSION_EXPIRED = "service.login.sessionExpired"
    const val SERVICE_LOGIN_SIGN_IN = "service.login.signIn"
    const val SERVICE_LOGIN_TITLE = "service.login.title"
    /**
     * The seven verification endings are code, codeSent, description, expired, requestCode,
     * verified and verify. service.login.code and service.login.codeSent are separate keys.
     */
    const val SERVICE_VERIFICATION_CODE = "service.verification.code"
    const val SERVICE_VERIFICATION_CODE_SENT = "service.verification.codeSent"
    const val SERVICE_VERIFICATION_DESCRIPTION = "service.verification.description"
    const val SERVICE_VERIFICATION_EXPIRED = "service.verification.expired"
    const val SERVICE_VERIFICATION_REQUEST_CODE = "service.verification.requestCode"
    const val SERVICE_VERIFICATION_VERIFIED = "service.verification.verified"
    const val SERVICE_VERIFICATION_VERIFY = "service.verification.verify"
    /**
     * The nine service.mine keys are separate from the mine.* keys used above.
     */
    const val SERVICE_MINE_BILL_TITLE = "service.mine.billTitle"
    const val SERVICE_MINE_ORDERS = "service.mine.orders"
    const val SERVICE_MINE_POINTS = "service.mine.points"
    const val SERVICE_MINE_PROFILE_MARK = "service.mine.profileMark"
    const val SERVICE_MINE_PROFILES = "service.mine.profiles"
    const val SERVICE_MINE_REVIEW_RECORDS = "service.mine.reviewRecords"
    const val SERVICE_MINE_SECURITY = "service.mine.security"
    const val SERVICE_MINE_SETTINGS = "service.mine.settings"
    const val SERVICE_MINE_SUPPORT = "service.mine.support"
    /**
     * The 26 service.money keys cover top-up confirmation, exchange rate, launch failure, a
     * verification note, mock payment, orders, payment confirmation and query, price, refresh,
     * refunds, amount selection and title.
     */
    const val SERVICE_MONEY_CONFIRM_TOPUP = "service.money.confirmTopup"
    const val SERVICE_MONEY_CONFIRM_TOPUP_BODY = "service.money.confirmTopupBody"
    const val SERVICE_MONEY_EXCHANGE_RATE = "service.money.exchangeRate"
    const val SERVICE_MONEY_LAUNCH_FAILED = "service.money.launchFailed"
    const val SERVICE_MONEY_VERIFICATION_NOTE = "service.money.verificationNote"
    const val SERVICE_MONEY_MOCK_PAYMENT = "service.money.mockPayment"
    const val SERVICE_MONEY_MOCK_PAYMENT_COMPLETE = "service.money.mockPaymentComplete"
    /**
     * service.money.noOrders and noRefunds are separate from service.closed.noOrders and
     * noRefunds.
     */
    const val SERVICE_MONEY_NO_ORDERS = "service.money.noOrders"
    const val SERVICE_MONEY_NO_REFUNDS = "service.money.noRefunds"
    const val SERVICE_MONEY_ORDER_STATUS = "service.money.orderStatus"
    const val SERVICE_MONEY_ORDERS = "service.money.orders"
    const val SERVICE_MONEY_PAYMENT_CONFIRMED = "service.money.paymentConfirmed"
    const val SERVICE_MONEY_PRODUCT_PRICE = "service.money.productPrice"
    const val SERVICE_MONEY_QUERY_PAYMENT = "service.money.queryPayment"
    const val SERVICE_MONEY_REFRESH = "service.money.refresh"
    /**
     * The eight refund keys are refundFinal, refundPoints, refundPolicy, refundReason,
     * refundRequests, refundSubmit, refundSubmitted and requestRefund. requestRefund puts the verb
     * first, so it is not grouped with the others when keys are compared by prefix.
     */
    const val SERVICE_MONEY_REFUND_FINAL = "service.money.refundFinal"
    const val SERVICE_MONEY_REFUND_POINTS = "service.money.refundPoints"
    const val SERVICE_MONEY_REFUND_POLICY = "service.money.refundPolicy"
    const val SERVICE_MONEY_REFUND_REASON = "service.money.refundReason"
    const val SERVICE_MONEY_REFUND_REQUESTS = "service.money.refundRequests"
    const val SERVICE_MONEY_REFUND_SUBMIT = "service.money.refundSubmit"
    const val SERVICE_MONEY_REFUND_SUBMITTED = "service.money.refundSubmitted"
    const val SERVICE_MONEY_REQUEST_REFUND = "service.money.requestRefund"
    const val SERVICE_MONEY_SELECT_AMOUNT = "service.money.selectAmount"
    const val SERVICE_MONEY_TITLE = "service.money.title"
    const val SERVICE_MONEY_TOPUP = "service.money.topup"
    /**
     * The eleven service.order endings are approved, closed, created, held, open, paid, pending,
     * refunded, rejected, submitted and unknown. Any other order value has no key here.
     */
    const val SERVICE_ORDER_APPROVED = "service.order.approved"
    const val SERVICE_ORDER_CLOSED = "service.order.closed"
    const val SERVICE_ORDER_CREATED = "service.order.created"
    const val SERVICE_ORDER_HELD = "service.order.held"
    const val SERVICE_ORDER_OPEN = "service.order.open"
    const val SERVICE_ORDER_PAID = "service.order.paid"
    const val SERVICE_ORDER_PENDING = "service.order.pending"
    const val SERVICE_ORDER_REFUNDED = "service.order.refunded"
    const val SERVICE_ORDER_REJECTED = "service.order.rejected"
    const val SERVICE_ORDER_SUBMITTED = "service.order.submitted"
    const val SERVICE_ORDER_UNKNOWN = "service.order.unknown"
    /**
     * The 16 service.photo keys include four separate edge keys, left, right, top and bottom, in
     * contrast to capture.crop.leftRight and topBottom.
     */
    const val SERVICE_PHOTO_ADJUST_BOUNDS = "service.photo.adjustBounds"
    const val SERVICE_PHOTO_BACK_TO_TEXT = "service.photo.backToText"
    const val SERVICE_PHOTO_BOTTOM = "service.photo.bottom"
    const val SERVICE_PHOTO_CAMERA_PERMISSION = "service.photo.cameraPermission"
    const val SERVICE_PHOTO_CONFIRM = "service.photo.confirm"
    const val SERVICE_PHOTO_LEFT = "service.photo.left"
    const val SERVICE_PHOTO_PICK_PHOTO = "service.photo.pickPhoto"
    const val SERVICE_PHOTO_PREVIEW = "service.photo.preview"
    const val SERVICE_PHOTO_READ_FAILED = "service.photo.readFailed"
    const val SERVICE_PHOTO_RECOGNITION_PROMPT = "service.photo.recognitionPrompt"
    const val SERVICE_PHOTO_RIGHT = "service.photo.right"
    const val SERVICE_PHOTO_ROTATE = "service.photo.rotate"
    const val SERVICE_PHOTO_SAVE_FAILED = "service.photo.saveFailed"
    const val SERVICE_PHOTO_TAKE_PHOTO = "service.photo.takePhoto"
    const val SERVICE_PHOTO_TITLE = "service.photo.title"
    const val SERVICE_PHOTO_TOP = "service.photo.top"
    /**
     * The 28 service.privacy keys cover completed and cancelled actions, a chooser, account
     * closure, a code, delete and export with their consent keys, download, expiry, verification,
     * review, pending and settlement states, the policy, processing, refresh, request type,
     * retained data, retrying, stage, submit and title.
     */
    const val SERVICE_PRIVACY_ACTION_COMPLETED = "service.privacy.actionCompleted"
    const val SERVICE_PRIVACY_CANCELLED = "service.privacy.cancelled"
    const val SERVICE_PRIVACY_CHOOSER_LABEL = "service.privacy.chooserLabel"
    const val SERVICE_PRIVACY_CHOOSER_TITLE = "service.privacy.chooserTitle"
    const val SERVICE_PRIVACY_CLOSE_ACCOUNT = "service.privacy.closeAccount"
    const val SERVICE_PRIVACY_CODE = "service.privacy.code"
    const val SERVICE_PRIVACY_COMPLETED = "service.privacy.completed"
    const val SERVICE_PRIVACY_DELETE = "service.privacy.delete"
    const val SERVICE_PRIVACY_DELETE_CONSENT = "service.privacy.deleteConsent"
    const val SERVICE_PRIVACY_DOWNLOAD_FAILED = "service.privacy.downloadFailed"
    const val SERVICE_PRIVACY_DOWNLOAD_PART = "service.privacy.downloadPart"
    const val SERVICE_PRIVACY_EXPIRES = "service.privacy.expires"
    const val SERVICE_PRIVACY_EXPORT = "service.privacy.export"
    const val SERVICE_PRIVACY_EXPORT_CONSENT = "service.privacy.exportConsent"
    const val SERVICE_PRIVACY_VERIFICATION_REQUIRED = "service.privacy.verificationRequired"
    const val SERVICE_PRIVACY_MANUAL_REVIEW = "service.privacy.manualReview"
    const val SERVICE_PRIVACY_PENDING = "service.privacy.pending"
    const val SERVICE_PRIVACY_PENDING_SETTLEMENT = "service.privacy.pendingSettlement"
    const val SERVICE_PRIVACY_POLICY = "service.privacy.policy"
    const val SERVICE_PRIVACY_PROCESSING = "service.privacy.processing"
    const val SERVICE_PRIVACY_REFRESH = "service.privacy.refresh"
    const val SERVICE_PRIVACY_REQUEST_TYPE = "service.privacy.requestType"
    const val SERVICE_PRIVACY_RETAINED = "service.privacy.retained"
    const val SERVICE_PRIVACY_RETRYING = "service.privacy.retrying"
    const val SERVICE_PRIVACY_STAGE = "service.privacy.stage"
    const val SERVICE_PRIVACY_SUBMIT = "service.privacy.submit"
    const val SERVICE_PRIVACY_SUBMITTED = "service.privacy.submitted"
    const val SERVICE_PRIVACY_TITLE = "service.privacy.title"
    /**
     * The 17 records endings cover assessment, correction, empty, evidence and its policy, exam,
     * graded, imported, invalid evidence, own answer, practice, review, saved and savedPending, a
     * structured record, submit and title.
     */
    const val SERVICE_RECORDS_ASSESSMENT = "service.records.assessment"
    const val SERVICE_RECORDS_CORRECTION = "service.records.correction"
    const val SERVICE_RECORDS_EMPTY = "service.records.empty"
    const val SERVICE_RECORDS_EVIDENCE = "service.records.evidence"
    const val SERVICE_RECORDS_EVIDENCE_POLICY = "service.records.evidencePolicy"
    const val SERVICE_RECORDS_EXAM = "service.records.exam"
    const val SERVICE_RECORDS_GRADED = "service.records.graded"
    const val SERVICE_RECORDS_IMPORTED = "service.records.imported"
    const val SERVICE_RECORDS_INVALID_EVIDENCE = "service.records.invalidEvidence"
    const val SERVICE_RECORDS_OWN_ANSWER = "service.records.ownAnswer"
    const val SERVICE_RECORDS_PRACTICE = "service.records.practice"
    const val SERVICE_RECORDS_REVIEW = "service.records.review"
    const val SERVICE_RECORDS_SAVED = "service.records.saved"
    const val SERVICE_RECORDS_SAVED_PENDING = "service.records.savedPending"
    const val SERVICE_RECORDS_STRUCTURED_RECORD = "service.records.structuredRecord"
    const val SERVICE_RECORDS_SUBMIT = "service.records.submit"
    const val SERVICE_RECORDS_TITLE = "service.records.title"
    /**
     * The 15 run endings are accepted, cancelRequested, clarification, completed, completedFree,
     * delivered, failed, modelError, pendingSubmission, processing, reconnecting, settling,
     * stopped, verifying and working.
     */
    const val SERVICE_RUN_ACCEPTED = "service.run.accepted"
    const val SERVICE_RUN_CANCEL_REQUESTED = "service.run.cancelRequested"
    const val SERVICE_RUN_CLARIFICATION = "service.run.clarification"
    const val SERVICE_RUN_COMPLETED = "service.run.completed"
    const val SERVICE_RUN_COMPLETED_FREE = "service.run.completedFree"
    const val SERVICE_RUN_DELIVERED = "service.run.delivered"
    const val SERVICE_RUN_FAILED = "service.run.failed"
    const val SERVICE_RUN_MODEL_ERROR = "service.run.modelError"
    const val SERVICE_RUN_PENDING_SUBMISSION = "service.run.pendingSubmission"
    const val SERVICE_RUN_PROCESSING = "service.run.processing"
    const val SERVICE_RUN_RECONNECTING = "service.run.reconnecting"
    const val SERVICE_RUN_SETTLING = "service.run.settling"
    const val SERVICE_RUN_STOPPED = "service.run.stopped"
    const val SERVICE_RUN_VERIFYING = "service.run.verifying"
    const val SERVICE_RUN_WORKING = "service.run.working"
    /**
     * The seven shell endings are finance, history, learning, pendingPrivacy, privacy, refresh and
     * title, separate from the shell.tab.* keys.
     */
    const val SERVICE_SHELL_FINANCE = "service.shell.finance"
    const val SERVICE_SHELL_HISTORY = "service.shell.history"
    const val SERVICE_SHELL_LEARNING = "service.shell.learning"
    const val SERVICE_SHELL_PENDING_PRIVACY = "service.shell.pendingPrivacy"
    const val SERVICE_SHELL_PRIVACY = "service.shell.privacy"
    const val SERVICE_SHELL_REFRESH = "service.shell.refresh"
    const val SERVICE_SHELL_TITLE = "service.shell.title"
    /**
     * The 13 wallet endings cover available balance and detail, balance, a bill link, legacy
     * balance and description, paid gift, points, three reserved keys, unavailable and a usage
     * link.
     */
    const val SERVICE_WALLET_AVAILABLE = "service.wallet.available"
    const val SERVICE_WALLET_AVAILABLE_DETAIL = "service.wallet.availableDetail"
    const val SERVICE_WALLET_BALANCE = "service.wallet.balance"
    const val SERVICE_WALLET_BILL_LINK = "service.wallet.billLink"
    const val SERVICE_WALLET_LEGACY_BALANCE = "service.wallet.legacyBalance"
    const val SERVICE_WALLET_LEGACY_DESCRIPTION = "service.wallet.legacyDescription"
    const val SERVICE_WALLET_PAID_GIFT = "service.wallet.paidGift"
    const val SERVICE_WALLET_POINTS = "service.wallet.points"
    const val SERVICE_WALLET_RESERVED = "service.wallet.reserved"
    const val SERVICE_WALLET_RESERVED_FROZEN = "service.wallet.reservedFrozen"
    const val SERVICE_WALLET_RESERVED_LEGACY = "service.wallet.reservedLegacy"
    const val SERVICE_WALLET_UNAVAILABLE = "service.wallet.unavailable"
    /**
     * A const added to this object appears in the all list below only if it is also written there
     * by hand. Declaring a const registers it nowhere else.
     */
    const val SERVICE_WALLET_USAGE_LINK = "service.wallet.usageLink"

    val all: List<String> = listOf(
        COMMON_CANCEL, COMMON_BRAND_MARK, COMMON_STAGE_PRIMARY, COMMON_STAGE_JUNIOR,
        COMMON_STAGE_SENIOR, COMMON_STAGE_SHORT_PRIMARY, COMMON_STAGE_SHORT_JUNIOR,
        COMMON_STAGE_SHORT_SENIOR, COMMON_GRADE_FULL, COMMON_GRADE_DOTTED,
        ONBOARDING_BRAND_TAGLINE, ONBOARDING_STAGE_TITLE, ONBOARDING_GRADE_TITLE,
        ONBOARDING_GRADE_OPTION, ONBOARDING_START, ONBOARDING_HINT_EDIT,
        ONBOARDING_TITLE_EDIT, ONBOARDING_ERROR_SAVE, SHELL_TAB_CHAT, SHELL_TAB_REVIEW,
        SHELL_TAB_MINE, SHELL_HISTORY_ENTRY, SHELL_DUE_TOAST_TITLE,
        SHELL_DUE_TOAST_MERGED, SHELL_DUE_TOAST_REVIEW, SHELL_DUE_TOAST_DISMISS,
        SHELL_UPGRADE_TITLE, SHELL_UPGRADE_SUBTITLE, SHELL_UPGRADE_UNDO,
        MODEL_CHIP_NONE, MODEL_CHIP_WITH_LEVEL, MODEL_PROBING, MODEL_PICKER_TITLE,
        MODEL_PICKER_COST, MODEL_PICKER_FETCHING, MODEL_PICKER_CURRENT,
        MODEL_PICKER_DECLARES_IMAGE, MODEL_PICKER_EMPTY, MODEL_PICKER_REFRESH,
        MODEL_PICKER_PROBE_AGAIN, MODEL_PICKER_CONFIGURE, MODEL_PICKER_NO_SERVICE,
        MODEL_PICKER_MANUAL_MODEL, MODEL_BADGE_TEXT, MODEL_BADGE_IMAGE, MODEL_BADGE_TOOLS,
        MODEL_LEVEL_TITLE, MODEL_LEVEL_PICK_MODEL_FIRST, MODEL_LEVEL_LOW, MODEL_LEVEL_HIGH,
        MODEL_LEVEL_MAX, MODEL_DISCOVERY_AUTH_FAILED, MODEL_DISCOVERY_NETWORK,
        MODEL_DISCOVERY_NO_LIST, MODEL_DISCOVERY_FAILED, MODEL_PROBE_FAILED_AUTH,
        MODEL_PROBE_FAILED_RATE_LIMIT, MODEL_PROBE_FAILED_NETWORK, MODEL_PROBE_FAILED_SERVICE,
        MODEL_PROBE_FAILED_CONFIG, MODEL_PROBE_FAILED_IMAGE, MODEL_PROBE_FAILED_TOOLS,
        MODEL_PROBE_FAILED_TEXT, MODEL_PROBE_FAILED_REPLY, MODEL_PROBE_FAILED_UNKNOWN,
        MODEL_ERROR_UNAVAILABLE, MODEL_ERROR_CHANGE, MODEL_ERROR_DIALOG_TITLE,
        MODEL_ERROR_DIALOG_BODY, MODEL_ERROR_DIALOG_DISMISS, MODEL_SETTINGS_TITLE,
        MODEL_SETTINGS_SUBTITLE, MODEL_SETTINGS_GROUP_SERVICE, MODEL_SETTINGS_STATUS_CURRENT,
        MODEL_SETTINGS_STATUS_FILL_KEY, MODEL_SETTINGS_STATUS_CONFIGURE, MODEL_SETTINGS_KEY,
        MODEL_SETTINGS_KEY_HELP, MODEL_SETTINGS_MODEL_ROW, MODEL_SETTINGS_MODELS_FOUND,
        MODEL_SETTINGS_CURRENT_MODEL, MODEL_SETTINGS_SAVE_AND_TEST, MODEL_SETTINGS_PRIVACY,
        MODEL_SETTINGS_COST, MODEL_SETTINGS_CONNECTION_OK, MODEL_SETTINGS_CONNECTION_FAILED,
        MODEL_SETTINGS_SETUP_HINT, MODEL_SETTINGS_SAVE_FAILED, MODEL_SETTINGS_CUSTOM,
        MODEL_SETTINGS_CUSTOM_DETAIL, MODEL_SETTINGS_ENDPOINT, MODEL_SETTINGS_DISPLAY_NAME,
        MODEL_SETTINGS_MANUAL_MODEL_ID, MODEL_SETTINGS_CUSTOM_PARAMS, MINE_GROUP_SCOPE,
        MINE_GROUP_DATA, MINE_GROUP_AI, MINE_STAGE_GRADE, MINE_STAGE_GRADE_SUBTITLE,
        MINE_BACKUP, MINE_REMINDER, MINE_REMINDER_SUBTITLE, MINE_REMINDER_ON,
        MINE_REMINDER_OFF, MINE_MODELS, MINE_MODELS_SUBTITLE_FILLED,
        MINE_MODELS_SUBTITLE_BLANK, MINE_MODELS_VALUE_NONE, MINE_UPDATES,
        MINE_UPDATES_SUBTITLE, MINE_UPDATES_VALUE, MINE_HELP, MINE_HELP_SUBTITLE,
        MINE_FOOTNOTE, COMMON_RETRY, CHAT_SEND, COMMON_BACK, COMMON_ALL, CHAT_TITLE, CHAT_NEW,
        CHAT_MORE, CHAT_HERO_TITLE, CHAT_HERO_SUBTITLE, CHAT_QUICK_CAPTURE,
        CHAT_QUICK_TYPE, CHAT_QUICK_RESUME, CHAT_SUBTITLE_FORMAT, CHAT_SUBTITLE_NOSUBJECT,
        CHAT_PHASE_FORMAT, CHAT_PHASE_GUIDE, CHAT_PHASE_SOLUTION, CHAT_PHASE_KNOWLEDGE,
        CHAT_PHASE_PRACTICE, CHAT_KNOWLEDGE_TITLE, CHAT_PRACTICE_COUNT,
        CHAT_PRACTICE_SUBTITLE, CHAT_PRACTICE_START, CHAT_SUGGEST_CONFUSED,
        CHAT_SUGGEST_ANOTHER, CHAT_ACTION_FOLLOW_UP, CHAT_ACTION_PAUSE,
        CHAT_COMPACT_COLLAPSE, CHAT_COMPACT_INPUT, CHAT_COMPACT_ADJUST, CHAT_MATERIALS,
        CHAT_CAPTURE_QUESTION, CHAT_CAPTURE_ANSWER, CHAT_MATERIALS_VIEW,
        CHAT_MATERIALS_EMPTY, CHAT_MATERIALS_UNTITLED, CHAT_INPUT_LABEL,
        CHAT_RESPONSE_MESSAGE, CHAT_RESPONSE_ATTEMPT, CHAT_RESPONSE_NO_IDEA,
        CHAT_MODE_PROBLEM, CHAT_MODE_CONCEPT, CHAT_ROLE_STUDENT, CHAT_PHOTO_PAGE,
        CHAT_MATERIAL_RENDERING, CHAT_MATERIAL_FAILED, CHAT_MATERIAL_TABLE,
        CHAT_ACTIVITY_TITLE, CHAT_ACTIVITY_INPUT, CHAT_ACTIVITY_VERIFIED,
        CHAT_ACTIVITY_REVIEW, CHAT_ACTIVITY_SAVED, CHAT_ACTIVITY_PRACTICE,
        CHAT_ACTIVITY_DONE, CHAT_ACTIVITY_TOOL, CHAT_TEACHER_THINKING, CHAT_ADD_PHOTO,
        CHAT_LATEST, CHAT_STOP, CHAT_INTERRUPTED_CONTINUE, CHAT_EXPORT_SECTION,
        CHAT_EXPORT_COMPLETE, CHAT_EXPORT_PROGRESS, CHAT_EXPORT_HISTORICAL,
        CHAT_EXPORT_PENDING, CHAT_EXPORT_NONE, CHAT_EXPORT_RETRY, CHAT_EXPORT_VIEW,
        CHAT_EXPORT_REFRESH, CHAT_EXPORT_IMAGE_ACTION, CHAT_EXPORT_PREVIEW,
        CHAT_EXAM_RESUME, CHAT_RESUME_SAVED, CHAT_CONTINUATION_BUILD,
        CHAT_CONTINUATION_TITLE, CHAT_CONTINUATION_BODY, CHAT_CONTINUATION_CONFIRM,
        CHAT_CONTINUATION_KEEP_HISTORY, CHAT_RETRY_TITLE, CHAT_RETRY_BODY,
        CHAT_RETRY_CONFIRM, CHAT_RETRY_KEEP, CHAT_RETRY_MODEL, CHAT_CORRECT_TITLE,
        CHAT_CORRECT_BODY, CHAT_CORRECT_CONFIRM, CHAT_TABLET_GOALS, CHAT_PROGRESS_IDLE,
        CHAT_PROGRESS_PREPARING, CHAT_PROGRESS_SAVED, CHAT_PROGRESS_YOUR_TURN,
        CHAT_PROGRESS_PAUSED, CHAT_PROGRESS_EXPLAINED, CHAT_PROGRESS_UNCERTAIN,
        CHAT_PROGRESS_UNAVAILABLE, CHAT_PROGRESS_CONFIRM, CHAT_PROGRESS_AWAIT_MODEL,
        CHAT_PROGRESS_EXAM_ENTRY, CHAT_PROGRESS_CONTINUATION, CHAT_ERROR_GENERIC,
        REVIEW_TITLE, REVIEW_SUBTITLE, REVIEW_TAB_KNOWLEDGE, REVIEW_TAB_EXAM,
        REVIEW_SUBJECT_WITH_DUE, REVIEW_DUE_COUNT, REVIEW_GENERATE,
        REVIEW_GENERATING, REVIEW_TAGS_PER_SET, REVIEW_TAGS_ANSWERS_APART,
        REVIEW_TAGS_DURATION, REVIEW_GROUP_DUE, REVIEW_GROUP_TOTAL,
        REVIEW_NEXT_TODAY, REVIEW_NEXT_DAYS, REVIEW_SOURCE, REVIEW_MASTERED,
        REVIEW_WRONG, REVIEW_CONTINUE, REVIEW_NOTICE_LOAD_FAILED,
        REVIEW_NOTICE_GENERATE_FAILED, REVIEW_EMPTY, HISTORY_TITLE, HISTORY_SUBTITLE,
        HISTORY_SEARCH, HISTORY_EMPTY, HISTORY_NO_MATCH, HISTORY_FIX_FAILED,
        HISTORY_FIX_MENU, HISTORY_UNCLASSIFIED, HISTORY_KNOWLEDGE_COUNT,
        HISTORY_STATUS_MASTERED, HISTORY_STATUS_REVIEW, HISTORY_STATUS_ONGOING,
        HISTORY_TIME_NOW, HISTORY_TIME_MINUTES, HISTORY_TIME_HOURS,
        HISTORY_TIME_YESTERDAY, HISTORY_TIME_DAYS, HISTORY_TIME_DATE,
        HISTORY_FILTER, EXAM_TITLE, EXAM_RESULT_TITLE, EXAM_RESULT_SUBTITLE,
        EXAM_RESULT_SUBTITLE_NO_TIME, EXAM_ANSWER_TITLE, EXAM_ANSWER_SUBTITLE,
        HELP_TITLE, HELP_LOAD_FAILED, BACKUP_TITLE, NOTIFY_TITLE,
        UPDATES_TITLE, EXPORT_VIEWER_TITLE, CAPTURE_TITLE_QUESTION,
        CAPTURE_TITLE_ANSWER, CAPTURE_TITLE_CROP, CAPTURE_TITLE_RECOGNIZE,
        CAPTURE_TITLE_SAVED, PRACTICE_TITLE_SUBMISSION, PRACTICE_TITLE_ASSESSMENT,
        REVIEW_RESULT_TITLE, CAPTURE_BACK_TO_INPUT, CAPTURE_BACK_TO_SELECTION,
        CAPTURE_BACK_TO_CHAT,
        PRACTICE_BACK_TO_PRACTICE,
        REVIEW_BACK_TO_SCOPE,
        CAPTURE_PAGE, CHAT_PHOTO_CONFIRMED, CHAT_PHOTO_PENDING,
        EXAM_SCOPE_ROW, EXAM_SCOPE_ALL, EXAM_SCOPE_UNMASTERED,
        EXAM_COUNT, EXAM_GENERATE_HINT, EXAM_ANSWER_PROGRESS,
        EXAM_ANSWER_ELAPSED, EXAM_ANSWER_POINTS, EXAM_ANSWER_QUESTION,
        EXAM_ANSWER_REMAINING,
        EXAM_ANSWER_ALL_ANSWERED, EXAM_ANSWER_BAND, EXAM_ANSWER_FORMAT_HINT, EXAM_ANSWER_BAND_TOTAL,
        EXAM_ANSWER_SECTION_CHOICE, EXAM_ANSWER_SECTION_FILL, EXAM_ANSWER_SECTION_SOLUTION,
        EXAM_ANSWER_QUESTION_POINTS, EXAM_ANSWER_FILL_LABEL, EXAM_ANSWER_SOLUTION_UPLOAD,
        EXAM_ANSWER_RETAKE, EXAM_ANSWER_SOLUTION_UPLOADED, EXAM_ANSWER_SOLUTION_UPLOADED_HINT,
        EXAM_ANSWER_SUBMIT_HINT, EXAM_ANSWER_SUBMIT, EXAM_ANSWER_SUBMITTING,
        EXAM_ANSWER_VIEW_RESULT, EXAM_ANSWER_LOADING, EXAM_ANSWER_SAVE_FAILED,
        EXAM_ANSWER_CAPTURE_FAILED, EXAM_ANSWER_GRADE_FAILED, EXAM_ANSWER_SUBMIT_FAILED,
        EXAM_RESULT_RIGHT_WRONG, EXAM_RESULT_BREAKDOWN_ROW,
        EXAM_RESULT_SCORE, EXAM_RESULT_FULL_MARKS, EXAM_RESULT_TYPE_CHOICE,
        EXAM_RESULT_TYPE_FILL, EXAM_RESULT_TYPE_SOLUTION, EXAM_RESULT_WRONG_BADGE,
        EXAM_RESULT_DEDUCT, EXAM_RESULT_DEDUCT_NOTE, EXAM_RESULT_YOUR_ANSWER,
        EXAM_RESULT_RIGHT_ANSWER, EXAM_RESULT_EXPLANATION, EXAM_RESULT_NO_EXPLANATION,
        EXAM_RESULT_UNANSWERED, EXAM_RESULT_KNOWLEDGE, EXAM_RESULT_PLAN,
        EXAM_RESULT_PLAN_DAYS, EXAM_RESULT_LOADING, EXAM_RESULT_NO_REVIEWABLE,
        EXAM_RESULT_REDRILL_FAILED, EXAM_RESULT_REDRILL, EXAM_RESULT_UNGRADED,
        EXAM_NOTICE_READ_FAILED, EXAM_NOTICE_RESULT_READ_FAILED,
        BACKUP_NOTICE_FAILED, CAPTURE_NOTICE_LINK_FAILED,
        CAPTURE_NOTICE_IMPORT_FAILED, CAPTURE_NOTICE_SAVE_FAILED,
        CAPTURE_SAVED_NOTICE_NEW_SELECTION_FAILED, NOTIFY_CHANNEL, NOTIFY_BODY,
        CAPTURE_PAGE_PREV, EXAM_GENERATING,
        EXAM_NOTICE_SUBJECT_REQUIRED, EXAM_NOTICE_GENERATED, EXAM_NOTICE_GENERATE_INCOMPLETE,
        EXAM_NOTICE_RETRY_HINT, EXAM_ENTRY_BODY, EXAM_GENERATE, CHAT_EMPTY_TITLE,
        CHAT_EMPTY_BODY, CHAT_EXPORT_STATUS_CORRECTED, CHAT_EXPORT_STATUS_READY,
        CHAT_EXPORT_STATUS_FAILED, CHAT_EXPORT_STATUS_QUEUED, MODEL_REQUIRED,
        CAPTURE_PENDING_PAGES, CAPTURE_IMPORTED, CAPTURE_CAMERA_DENIED,
        CAPTURE_QUESTION_SAVED, CAPTURE_ANSWER_SAVED, CAPTURE_SAVED_ELSEWHERE,
        CAPTURE_HINT_LIMITS, CAPTURE_OPEN_CAMERA, CAPTURE_ALBUM,
        CAPTURE_LINKED_LABEL, CAPTURE_LINKED_NONE, CAPTURE_LINKED_ACTION,
        CAPTURE_LINKED_HINT, CAPTURE_PAGE_CROP, CAPTURE_PAGE_MOVE_UP,
        CAPTURE_PAGE_REMOVE, CAPTURE_PAGE_RESELECT, CAPTURE_NO_MODEL,
        CAPTURE_RECOGNIZE_FAILED, CAPTURE_BUSY, CAPTURE_SEND_SELECTED,
        CAPTURE_CAMERA_UNAVAILABLE, CAPTURE_CAMERA_FAILED, CAPTURE_CAMERA_SAVING,
        CAPTURE_CAMERA_SHOOT, CAPTURE_CAMERA_CANCEL, CAPTURE_CROP_LEFT_RIGHT,
        CAPTURE_CROP_TOP_BOTTOM, CAPTURE_CROP_FAILED, CAPTURE_CROP_SAVE,
        CAPTURE_CROP_ROTATE_SAVE, CAPTURE_CROP_CANCEL, CAPTURE_USE_ORIGINAL,
        CHAT_PHOTO_REVIEW, CAPTURE_REVIEW_INTRO, CAPTURE_REVIEW_MULTI_QUESTION,
        CAPTURE_REVIEW_MISSING_QUESTION, CAPTURE_REVIEW_QUESTION_LABEL,
        CAPTURE_REVIEW_QUESTION_CHECKED, CAPTURE_REVIEW_CONDITIONS_LABEL,
        CAPTURE_REVIEW_SPAN_TITLE, CAPTURE_REVIEW_SPAN_UNCERTAIN,
        CAPTURE_REVIEW_LOCATE, CAPTURE_REVIEW_TRANSCRIPT, CAPTURE_REVIEW_SPAN_CHECKED,
        CAPTURE_REVIEW_CONDITIONS_KEY, CAPTURE_REVIEW_CONFIRM, CAPTURE_SAVED_VERSION,
        CAPTURE_SAVED_CONFIRMED, CAPTURE_SAVED_UNCONFIRMED, CAPTURE_SAVED_UNCERTAIN_PREFIX,
        CAPTURE_SAVED_READY_TO_GRADE, CAPTURE_SAVED_NOT_GRADABLE, CAPTURE_SAVED_LINKED,
        CAPTURE_SAVED_LINK_FAILED, CAPTURE_SAVED_LINK_ACTION,
        CAPTURE_PREVIEW_CONTENT_DESCRIPTION, CAPTURE_PREVIEW_FAILED, CAPTURE_PREVIEW_LOADING,
        CAPTURE_PREVIEW_POSITION, CAPTURE_PAGE_NEXT, CAPTURE_PREVIEW_PAGE_PAIR,
        CAPTURE_PREVIEW_ZOOM_ORIGINAL, CAPTURE_PREVIEW_ZOOM_SELECTION,
        CAPTURE_PREVIEW_REUSE_ORIGINAL, CAPTURE_PREVIEW_ZOOM_HINT, CAPTURE_PREVIEW_CLOSE,
        EXPORT_VIEWER_CONTENT_DESCRIPTION, EXPORT_VIEWER_READ_FAILED,
        EXPORT_VIEWER_SAVED_TO, EXPORT_VIEWER_SAVE_FAILED, EXPORT_VIEWER_SHARE_CHOOSER,
        EXPORT_VIEWER_SHARE_FAILED, EXPORT_VIEWER_SHARE,
        EXPORT_VIEWER_LEGACY_FILE_NAME, EXPORT_VIEWER_SAVED_TO_ALBUM,
        EXPORT_VIEWER_SAVE, EXPORT_VIEWER_SAVE_AS, EXPORT_VIEWER_LOADING,
        EXPORT_VIEWER_SAVE_LOCATION_REQUIRED,
        BACKUP_EXPORTED, BACKUP_RESTORED, BACKUP_DEFAULT_FILE_NAME,
        BACKUP_EXPORT, BACKUP_RESTORE, BACKUP_IMPORT_DESKTOP, BACKUP_INTRO,
        BACKUP_DELETE_INTRO, BACKUP_DELETE_PREVIEW_NOTICE, BACKUP_DELETE_PREVIEW,
        BACKUP_DELETE_PLAN, BACKUP_DELETE_CONFLICT,
        BACKUP_DELETE_EXPANDED, BACKUP_DELETE_EXPAND, BACKUP_DELETE_DONE,
        BACKUP_DELETE_CONFIRM, BACKUP_DELETE_CANCEL, UPDATES_NOTICE_FAILED,
        UPDATES_INSTALLED_LOCAL, UPDATES_CURRENT_VERSION, UPDATES_NO_VERSION,
        UPDATES_INTRO, UPDATES_SOURCE_ENABLE, UPDATES_SOURCE_ADDRESS,
        UPDATES_SOURCE_SAVED, UPDATES_SOURCE_SAVE, UPDATES_CHECK_NONE,
        UPDATES_CHECK_DONE, UPDATES_CHECK, UPDATES_IMPORT, UPDATES_NOTES_NONE,
        UPDATES_OFFER_SIZE, UPDATES_INSTALL_DONE, UPDATES_OFFER_INSTALL, UPDATES_INSTALLED,
        UPDATES_VERSION_ROW_ACTIVE, UPDATES_ACTIVATE_DONE, UPDATES_VERSION_ROW_ACTIVATE,
        UPDATES_ROLLBACK_DONE, UPDATES_ROLLBACK, UPDATES_GC_DONE,
        UPDATES_GC, PRACTICE_NOTICE_FAILED, PRACTICE_NOTICE_NEEDS_QUESTION,
        PRACTICE_NOTICE_NEEDS_RELINK, PRACTICE_SUBMISSION_INTRO, PRACTICE_SUBMISSION_STEPS,
        PRACTICE_SUBMISSION_SAVED, PRACTICE_SUBMISSION_CONFIRM, PRACTICE_SUBMISSION_CAPTURE,
        PRACTICE_SUBMISSION_ASSESS, PRACTICE_SUBMISSION_ANSWER, PRACTICE_SUBMISSION_BUSY,
        PRACTICE_ASSESSMENT_VIEW_CHAT, PRACTICE_ASSESSMENT_RECHECK,
        PRACTICE_ASSESSMENT_NOT_SAVED, PRACTICE_ASSESSMENT_CORRECT,
        PRACTICE_ASSESSMENT_QUALITATIVE, PRACTICE_ASSESSMENT_CORRECT_FIRST,
        PRACTICE_ASSESSMENT_SUPPORT_UNKNOWN, PRACTICE_ASSESSMENT_INDEPENDENT,
        PRACTICE_ASSESSMENT_ASSISTED, PRACTICE_ASSESSMENT_LOCATE, PRACTICE_ASSESSMENT_CONSEQUENCE,
        PRACTICE_ASSESSMENT_KEY, PRACTICE_ASSESSMENT_ADVICE_PREFIX, REVIEW_RESULT_PAPERS,
        REVIEW_RESULT_SUMMARY_TAB, REVIEW_RESULT_SUMMARY, REVIEW_RESULT_RECHECK,
        REVIEW_RESULT_EVIDENCE, REVIEW_RESULT_EXCLUDED, REVIEW_RESULT_LEVEL_EXPLAINED,
        REVIEW_RESULT_LEVEL_ASSISTED, REVIEW_RESULT_LEVEL_INDEPENDENT,
        REVIEW_RESULT_LEVEL_CONSOLIDATED, REVIEW_RESULT_LEVEL_UNSTARTED,
        REVIEW_RESULT_ROW, REVIEW_RESULT_UNKNOWN_KNOWLEDGE,
        REVIEW_RESULT_PRACTICE_NOTE, REVIEW_RESULT_SET_INDEX,
        REVIEW_RESULT_COVERAGE, REVIEW_RESULT_ACTION,
        NOTIFY_REMINDER_TITLE, NOTIFY_GENERATION_CHANNEL, NOTIFY_GENERATION_BODY,
        NOTIFY_BACKGROUND_SETTINGS, NOTIFY_BACKGROUND_HINT,
        NOTIFY_DIAGNOSTIC_NOT_ENABLED, NOTIFY_DIAGNOSTIC_PERMISSION_DENIED,
        NOTIFY_DIAGNOSTIC_SCHEDULED, NOTIFY_DIAGNOSTIC_SCHEDULED_CHECKED,
        NOTIFY_TOGGLE, NOTIFY_TEST, EXPORT_SECTION_COMPLETION, EXPORT_SECTION_QUESTION,
        EXPORT_SECTION_PRACTICE, EXPORT_SECTION_SUBMISSION, EXPORT_SECTION_STUDENT,
        EXPORT_SECTION_TEACHER, EXPORT_SECTION_TRANSCRIPT, EXPORT_SECTION_CORRECTED,
        EXPORT_SECTION_SHARED, EXPORT_SECTION_UNCERTAIN, EXPORT_IMAGE_ORIGINAL,
        EXPORT_IMAGE_SELECTED, EXPORT_FOOTER_COUNT, EXPORT_FOOTER_COMPLETE,
        EXPORT_FOOTER_PROGRESS, COMMON_NUMERAL_1, COMMON_NUMERAL_2, COMMON_NUMERAL_3,
        COMMON_NUMERAL_4, COMMON_NUMERAL_5, COMMON_NUMERAL_6,
        CAPTURE_REVIEW_BATCH_INTRO, CAPTURE_REVIEW_SELECT_ALL,
        CAPTURE_REVIEW_BATCH_CONFIRM, CAPTURE_REVIEW_SINGLE_CONFIRM,
        CAPTURE_REVIEW_INCOMPLETE, CAPTURE_REVIEW_NEEDS_REVIEW,
        CAPTURE_REVIEW_REPHOTO, CAPTURE_REVIEW_OPTIONS_LABEL,
        CAPTURE_REVIEW_UNKNOWN_REASON, CHAT_QUEUE_TITLE, CHAT_QUEUE_START,
        CHAT_QUEUE_NEXT, CHAT_QUEUE_SKIP, CHAT_QUEUE_PAUSE, CHAT_QUEUE_RESUME,
        CHAT_QUEUE_DONE, CHAT_QUEUE_WAITING, CHAT_QUEUE_ACTIVE, CHAT_QUEUE_EXPLAINED,
        CHAT_QUEUE_SKIPPED, CHAT_QUEUE_ATTENTION, CHAT_QUEUE_REMOVE, CHAT_QUEUE_UP,
        CHAT_QUEUE_TOGGLE, CHAT_PHOTO_RETRY, REVIEW_UNKNOWN, REVIEW_EXPLAINED,
        REVIEW_ASSISTED, REVIEW_INDEPENDENT, REVIEW_CONSOLIDATED,
        TEACHER_CHOOSE, TEACHER_CHANGE, TEACHER_COURSE, TEACHER_TEXTBOOK,
        TEACHER_TERM, TEACHER_PROGRESS, TEACHER_SAVE, TEACHER_ACTIVITY,
        TEACHER_UNKNOWN, EXAM_SCORE_PENDING, ACTIVITY_REVISION,
        ACTIVITY_READING, ACTIVITY_WORKED_EXAMPLE, ACTIVITY_EXPERIMENT,
        ACTIVITY_EVIDENCE, ACTIVITY_CODE_REVIEW, ACTIVITY_DESIGN,
        ACTIVITY_SCORE_READING, ACTIVITY_ART_REVIEW, ACTIVITY_MOVEMENT_PLAN,
        TEACHER_AUXILIARY, TEACHER_REMOVE_AUXILIARY, SERVICE_ACCOUNT_COURSE_CONTEXT,
        SERVICE_ACCOUNT_CURRENT_PROFILE, SERVICE_ACCOUNT_DEVICE_AND_PRIVACY,
        SERVICE_ACCOUNT_HELP_BODY, SERVICE_ACCOUNT_HELP_TITLE, SERVICE_ACCOUNT_LEARNING_GRADE,
        SERVICE_ACCOUNT_LEARNING_GRADE_CHOICE, SERVICE_ACCOUNT_LEARNING_GRADE_CONTINUE,
        SERVICE_ACCOUNT_LEARNING_GRADE_DESCRIPTION, SERVICE_ACCOUNT_LEARNING_GRADE_SAVED,
        SERVICE_ACCOUNT_LEARNING_GRADE_UNAVAILABLE, SERVICE_ACCOUNT_LEARNING_GRADE_UNSET,
        SERVICE_ACCOUNT_LEARNING_TERM_FIRST, SERVICE_ACCOUNT_LEARNING_TERM_SECOND,
        SERVICE_ACCOUNT_LOCAL_HISTORY, SERVICE_ACCOUNT_VERIFICATION, SERVICE_ACCOUNT_VERIFIED,
        SERVICE_ACCOUNT_PRIVACY_ACTIONS,
        SERVICE_ACCOUNT_SERVICE_HELP, SERVICE_ACCOUNT_SIGN_OUT, SERVICE_ACCOUNT_SUBMIT_TICKET,
        SERVICE_ACCOUNT_SUPPORT, SERVICE_ACCOUNT_TICKET_DESCRIPTION,
        SERVICE_ACCOUNT_TICKET_REPLY,
        SERVICE_ACCOUNT_TICKET_SEND, SERVICE_ACCOUNT_TICKET_SUBMITTED,
        SERVICE_ACCOUNT_TICKET_TITLE, SERVICE_ACTIVITY_ASSESSMENT,
        SERVICE_ACTIVITY_CONCEPT, SERVICE_ACTIVITY_EXAM, SERVICE_ACTIVITY_PROBLEM,
        SERVICE_ACTIVITY_REVIEW, SERVICE_BILL_DEBIT, SERVICE_BILL_EMPTY,
        SERVICE_BILL_LEGACY_DESCRIPTION, SERVICE_BILL_LEGACY_DETAILS,
        SERVICE_BILL_LEGACY_LABEL, SERVICE_BILL_LEGACY_TITLE, SERVICE_BILL_ORIGINAL,
        SERVICE_BILL_RECENT, SERVICE_BILL_REVERSED, SERVICE_CLOSED_DESCRIPTION,
        SERVICE_CLOSED_INVOICE_RESULTS, SERVICE_CLOSED_NO_INVOICES,
        SERVICE_CLOSED_NO_ORDERS, SERVICE_CLOSED_NO_REFUNDS,
        SERVICE_CLOSED_REFUND_RESULTS, SERVICE_CLOSED_SIGN_OUT, SERVICE_CLOSED_TITLE,
        SERVICE_CLOSED_TOPUP_RESULTS, SERVICE_COMMON_BACK, SERVICE_COMMON_CHOOSE,
        SERVICE_COMMON_CLOSE, SERVICE_COMMON_GOT_IT, SERVICE_COMMON_INVALID_POINTS,
        SERVICE_COMMON_SAVE, SERVICE_CONTENT_ADVICE,
        SERVICE_CONTENT_ANSWER, SERVICE_CONTENT_BLUEPRINT, SERVICE_CONTENT_CHECK,
        SERVICE_CONTENT_COMMON_ERRORS, SERVICE_CONTENT_CONDITIONS,
        SERVICE_CONTENT_CONNECTIONS,
        SERVICE_CONTENT_CORRECT_ANSWER,
        SERVICE_CONTENT_EVIDENCE, SERVICE_CONTENT_EXAMPLES,
        SERVICE_CONTENT_EXPLANATION, SERVICE_CONTENT_FEEDBACK, SERVICE_CONTENT_GOAL,
        SERVICE_CONTENT_HINT, SERVICE_CONTENT_HINT_PROMPT, SERVICE_CONTENT_IMAGE_UNAVAILABLE,
        SERVICE_CONTENT_INSTRUCTIONS, SERVICE_CONTENT_KNOWLEDGE, SERVICE_CONTENT_METHODS,
        SERVICE_CONTENT_MISTAKES, SERVICE_CONTENT_PAPER, SERVICE_CONTENT_PLAN,
        SERVICE_CONTENT_PRACTICE, SERVICE_CONTENT_PREREQUISITES, SERVICE_CONTENT_REASON,
        SERVICE_CONTENT_REASONING, SERVICE_CONTENT_REFLECTION, SERVICE_CONTENT_RELOAD,
        SERVICE_CONTENT_REMEDIATION, SERVICE_CONTENT_REPLY, SERVICE_CONTENT_SCORE,
        SERVICE_CONTENT_SOLUTION, SERVICE_CONTENT_STEPS, SERVICE_CONTENT_SUMMARY,
        SERVICE_CONTENT_VERIFY, SERVICE_CONTENT_WEAKNESS, SERVICE_COURSE_DESCRIPTION,
        SERVICE_COURSE_PROGRESS, SERVICE_COURSE_SUBJECT, SERVICE_COURSE_SUBJECT_ID,
        SERVICE_COURSE_TITLE, SERVICE_ERROR_CONFLICT, SERVICE_ERROR_EXPIRED,
        SERVICE_ERROR_FORBIDDEN, SERVICE_ERROR_GENERIC, SERVICE_ERROR_INSUFFICIENT_BALANCE,
        SERVICE_ERROR_INVALID_CODE, SERVICE_ERROR_INVALID_INPUT,
        SERVICE_ERROR_VERIFICATION_REQUIRED, SERVICE_ERROR_NETWORK, SERVICE_ERROR_RATE_LIMITED,
        SERVICE_ERROR_SERVICE_UNAVAILABLE, SERVICE_ERROR_SUBMISSION_EXPIRED,
        SERVICE_ERROR_UNAVAILABLE,
        SERVICE_HISTORY_DELIVERED_QUESTION,
        SERVICE_HISTORY_EMPTY, SERVICE_HISTORY_IMAGE_DOWNLOAD, SERVICE_HISTORY_IMAGE_FAILED,
        SERVICE_HISTORY_IMAGE_QUEUED, SERVICE_HISTORY_IMAGE_READY,
        SERVICE_HISTORY_IMAGE_RENDERING, SERVICE_HISTORY_IMAGE_RETRY,
        SERVICE_HISTORY_IMAGE_STATUS, SERVICE_HISTORY_IMAGE_TITLE,
        SERVICE_HISTORY_IMAGE_UNAVAILABLE, SERVICE_HISTORY_LOCAL_HISTORY_LINK,
        SERVICE_HISTORY_OWN_ANSWER, SERVICE_HISTORY_READ_FAILED,
        SERVICE_HISTORY_READ_ONLY_EXPLANATION,
        SERVICE_HISTORY_RELOAD, SERVICE_HISTORY_SAVED_PROCESS, SERVICE_HISTORY_SHARE_CHOOSER,
        SERVICE_HISTORY_STUDY_RECORDS, SERVICE_HISTORY_TASK_TITLE, SERVICE_HISTORY_TITLE,
        SERVICE_LEARNING_ACTIVE_RUN, SERVICE_LEARNING_ACTIVITY,
        SERVICE_LEARNING_AI_NOTICE, SERVICE_LEARNING_ATTEMPT,
        SERVICE_LEARNING_AUTO_TEACHER, SERVICE_LEARNING_CANCEL_RUN, SERVICE_LEARNING_CHANGE_TEACHER,
        SERVICE_LEARNING_CHANGE_TEACHER_CONFIRM, SERVICE_LEARNING_CHANGE_TEACHER_DESCRIPTION,
        SERVICE_LEARNING_CHANGE_TEACHER_REASON, SERVICE_LEARNING_CHANGE_TEACHER_TITLE,
        SERVICE_LEARNING_CONFIRMED, SERVICE_LEARNING_EDIT_QUESTION,
        SERVICE_LEARNING_NEW_QUESTION, SERVICE_LEARNING_NEW_TEACHER,
        SERVICE_LEARNING_PENDING_PHOTO, SERVICE_LEARNING_PENDING_PHOTO_DESCRIPTION,
        SERVICE_LEARNING_PHOTO, SERVICE_LEARNING_QUESTION, SERVICE_LEARNING_QUEUE,
        SERVICE_LEARNING_QUEUE_CREATED, SERVICE_LEARNING_QUEUE_CURRENT,
        SERVICE_LEARNING_RECOGNITION_CONFIRM, SERVICE_LEARNING_RECOGNITION_DESCRIPTION,
        SERVICE_LEARNING_RECOGNITION_SPLIT, SERVICE_LEARNING_RECOGNITION_TEXT,
        SERVICE_LEARNING_RECOGNITION_TITLE, SERVICE_LEARNING_RESUME,
        SERVICE_LEARNING_RETRY_PHOTO, SERVICE_LEARNING_REVISE_CONFIRM,
        SERVICE_LEARNING_REVISE_DESCRIPTION, SERVICE_LEARNING_REVISE_TITLE,
        SERVICE_LEARNING_REVISED, SERVICE_LEARNING_REVISED_QUESTION,
        SERVICE_LEARNING_SUBMIT, SERVICE_LEARNING_TEACHER, SERVICE_LEARNING_TEACHER_CHANGED,
        SERVICE_LEARNING_TEACHER_REPLY, SERVICE_LEGACY_DESCRIPTION, SERVICE_LEGACY_EMPTY,
        SERVICE_LEGACY_IMPORT_AUTHORIZATION, SERVICE_LEGACY_IMPORT_CONSENT,
        SERVICE_LEGACY_IMPORT_SELECTED, SERVICE_LEGACY_IMPORTED,
        SERVICE_LEGACY_PREVIEW_TITLE, SERVICE_LEGACY_READ_FAILED, SERVICE_LEGACY_TITLE,
        SERVICE_LEGACY_VIEW_ONLY, SERVICE_LOGIN_CHOOSE_DEVICE, SERVICE_LOGIN_CODE,
        SERVICE_LOGIN_CODE_SENT, SERVICE_LOGIN_CONSENT, SERVICE_LOGIN_DESCRIPTION,
        SERVICE_LOGIN_LAST_LOGIN, SERVICE_LOGIN_PHONE, SERVICE_LOGIN_REQUEST_CODE,
        SERVICE_LOGIN_SESSION_EXPIRED, SERVICE_LOGIN_SIGN_IN, SERVICE_LOGIN_TITLE,
        SERVICE_VERIFICATION_CODE, SERVICE_VERIFICATION_CODE_SENT,
        SERVICE_VERIFICATION_EXPIRED, SERVICE_VERIFICATION_REQUEST_CODE,
        SERVICE_VERIFICATION_VERIFIED,
        SERVICE_VERIFICATION_VERIFY, SERVICE_VERIFICATION_DESCRIPTION, SERVICE_MINE_BILL_TITLE, SERVICE_MINE_ORDERS,
        SERVICE_MINE_POINTS, SERVICE_MINE_PROFILE_MARK, SERVICE_MINE_PROFILES,
        SERVICE_MINE_REVIEW_RECORDS, SERVICE_MINE_SECURITY, SERVICE_MINE_SETTINGS,
        SERVICE_MINE_SUPPORT, SERVICE_MONEY_CONFIRM_TOPUP, SERVICE_MONEY_CONFIRM_TOPUP_BODY,
        SERVICE_MONEY_EXCHANGE_RATE, SERVICE_MONEY_LAUNCH_FAILED,
        SERVICE_MONEY_VERIFICATION_NOTE, SERVICE_MONEY_MOCK_PAYMENT,
        SERVICE_MONEY_MOCK_PAYMENT_COMPLETE, SERVICE_MONEY_NO_ORDERS, SERVICE_MONEY_NO_REFUNDS,
        SERVICE_MONEY_ORDER_STATUS, SERVICE_MONEY_ORDERS, SERVICE_MONEY_PAYMENT_CONFIRMED,
        SERVICE_MONEY_PRODUCT_PRICE, SERVICE_MONEY_QUERY_PAYMENT, SERVICE_MONEY_REFRESH,
        SERVICE_MONEY_REFUND_FINAL, SERVICE_MONEY_REFUND_POINTS, SERVICE_MONEY_REFUND_POLICY,
        SERVICE_MONEY_REFUND_REASON, SERVICE_MONEY_REFUND_REQUESTS, SERVICE_MONEY_REFUND_SUBMIT,
        SERVICE_MONEY_REFUND_SUBMITTED, SERVICE_MONEY_REQUEST_REFUND, SERVICE_MONEY_SELECT_AMOUNT,
        SERVICE_MONEY_TITLE, SERVICE_MONEY_TOPUP, SERVICE_ORDER_APPROVED,
        SERVICE_ORDER_CLOSED, SERVICE_ORDER_CREATED, SERVICE_ORDER_HELD,
        SERVICE_ORDER_OPEN, SERVICE_ORDER_PAID,
        SERVICE_ORDER_PENDING, SERVICE_ORDER_REFUNDED, SERVICE_ORDER_REJECTED,
        SERVICE_ORDER_SUBMITTED, SERVICE_ORDER_UNKNOWN, SERVICE_PHOTO_ADJUST_BOUNDS,
        SERVICE_PHOTO_BACK_TO_TEXT, SERVICE_PHOTO_BOTTOM, SERVICE_PHOTO_CAMERA_PERMISSION,
        SERVICE_PHOTO_CONFIRM, SERVICE_PHOTO_LEFT, SERVICE_PHOTO_PICK_PHOTO,
        SERVICE_PHOTO_PREVIEW, SERVICE_PHOTO_READ_FAILED, SERVICE_PHOTO_RECOGNITION_PROMPT,
        SERVICE_PHOTO_RIGHT, SERVICE_PHOTO_ROTATE, SERVICE_PHOTO_SAVE_FAILED,
        SERVICE_PHOTO_TAKE_PHOTO, SERVICE_PHOTO_TITLE, SERVICE_PHOTO_TOP,
        SERVICE_PRIVACY_ACTION_COMPLETED, SERVICE_PRIVACY_CANCELLED, SERVICE_PRIVACY_CHOOSER_LABEL,
        SERVICE_PRIVACY_CHOOSER_TITLE, SERVICE_PRIVACY_CLOSE_ACCOUNT, SERVICE_PRIVACY_CODE,
        SERVICE_PRIVACY_COMPLETED, SERVICE_PRIVACY_DELETE, SERVICE_PRIVACY_DELETE_CONSENT,
        SERVICE_PRIVACY_DOWNLOAD_FAILED, SERVICE_PRIVACY_DOWNLOAD_PART, SERVICE_PRIVACY_EXPIRES,
        SERVICE_PRIVACY_EXPORT, SERVICE_PRIVACY_EXPORT_CONSENT,
        SERVICE_PRIVACY_VERIFICATION_REQUIRED, SERVICE_PRIVACY_MANUAL_REVIEW, SERVICE_PRIVACY_PENDING,
        SERVICE_PRIVACY_PENDING_SETTLEMENT, SERVICE_PRIVACY_POLICY, SERVICE_PRIVACY_PROCESSING,
        SERVICE_PRIVACY_REFRESH, SERVICE_PRIVACY_REQUEST_TYPE, SERVICE_PRIVACY_RETAINED,
        SERVICE_PRIVACY_RETRYING, SERVICE_PRIVACY_STAGE, SERVICE_PRIVACY_SUBMIT,
        SERVICE_PRIVACY_SUBMITTED, SERVICE_PRIVACY_TITLE, SERVICE_RECORDS_ASSESSMENT,
        SERVICE_RECORDS_CORRECTION, SERVICE_RECORDS_EMPTY, SERVICE_RECORDS_EVIDENCE,
        SERVICE_RECORDS_EVIDENCE_POLICY, SERVICE_RECORDS_EXAM, SERVICE_RECORDS_GRADED,
        SERVICE_RECORDS_IMPORTED, SERVICE_RECORDS_INVALID_EVIDENCE, SERVICE_RECORDS_OWN_ANSWER,
        SERVICE_RECORDS_PRACTICE, SERVICE_RECORDS_REVIEW, SERVICE_RECORDS_SAVED,
        SERVICE_RECORDS_SAVED_PENDING, SERVICE_RECORDS_STRUCTURED_RECORD,
        SERVICE_RECORDS_SUBMIT, SERVICE_RECORDS_TITLE, SERVICE_RUN_ACCEPTED,
        SERVICE_RUN_CANCEL_REQUESTED, SERVICE_RUN_CLARIFICATION, SERVICE_RUN_COMPLETED,
        SERVICE_RUN_COMPLETED_FREE, SERVICE_RUN_DELIVERED, SERVICE_RUN_FAILED,
        SERVICE_RUN_MODEL_ERROR, SERVICE_RUN_PENDING_SUBMISSION, SERVICE_RUN_PROCESSING,
        SERVICE_RUN_RECONNECTING, SERVICE_RUN_SETTLING, SERVICE_RUN_STOPPED,
        SERVICE_RUN_VERIFYING, SERVICE_RUN_WORKING, SERVICE_SHELL_FINANCE,
        SERVICE_SHELL_HISTORY, SERVICE_SHELL_LEARNING, SERVICE_SHELL_PENDING_PRIVACY,
        SERVICE_SHELL_PRIVACY, SERVICE_SHELL_REFRESH, SERVICE_SHELL_TITLE,
        SERVICE_WALLET_AVAILABLE, SERVICE_WALLET_AVAILABLE_DETAIL, SERVICE_WALLET_BALANCE,
        SERVICE_WALLET_BILL_LINK, SERVICE_WALLET_LEGACY_BALANCE,
        SERVICE_WALLET_LEGACY_DESCRIPTION, SERVICE_WALLET_PAID_GIFT, SERVICE_WALLET_POINTS,
        SERVICE_WALLET_RESERVED, SERVICE_WALLET_RESERVED_FROZEN, SERVICE_WALLET_RESERVED_LEGACY,
        SERVICE_WALLET_UNAVAILABLE,
        SERVICE_WALLET_USAGE_LINK,
    )
}
