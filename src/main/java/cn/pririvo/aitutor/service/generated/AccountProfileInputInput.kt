/*
 * Has the same name and stage fields as AccountProfileInput, but as its own type.
 */
package cn.pririvo.aitutor.service.generated

data class AccountProfileInputInput(val name: kotlin.String, val stage: kotlin.String)
