/*
 * Secondary pages, each tied to the bottom tab that owns it.
 */
package cn.pririvo.aitutor.navigation

enum class ShellPage(val owner: ShellTab) {
    HISTORY(ShellTab.CHAT),
    BACKUP(ShellTab.MINE), NOTIFY(ShellTab.MINE), UPDATES(ShellTab.MINE), MODELS(ShellTab.MINE), HELP(ShellTab.MINE),
}
