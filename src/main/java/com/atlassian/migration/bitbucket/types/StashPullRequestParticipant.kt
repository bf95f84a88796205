/*
 * Holds one pull request participant: user id, role, status and an optional last reviewed commit,
 * with unknown JSON fields ignored.
 */
package com.atlassian.migration.bitbucket.types

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class StashPullRequestParticipant(
    val lastReviewedCommit: String? = null,
    val role: String,
    val status: String,
    val userId: String
) {
    companion object
}
