/*
 * Fetches the review subjects for the profile's id through vm.api.reviewPlan.
 */
package cn.pririvo.aitutor.service

internal suspend fun loadReviewPlan(vm: ServiceViewModel, profile: StudentProfile): List<ReviewSubject> = vm.api.reviewPlan(profile.id)
