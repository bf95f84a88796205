/*
 * Holds one pull request as read from JSON by Jackson: its participants, source and target refs,
 * state, timestamps and version.
 */
package com.atlassian.migration.bitbucket.types

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Unknown JSON fields are skipped rather than failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class StashPullRequest(
    val allParticipants: List<StashPullRequestParticipant>,
    val closedTimestamp: Long? = null,
    val createdTimestamp: Long,
    val description: String? = null,
    val fromRef: StashPullRequestRef,
    val id: Int,
    val mergeHash: String? = null,
    val rescopedTimestamp: Long? = null,
    val state: StashPullRequestState,
    val title: String,
    val toRef: StashPullRequestRef,
    val updatedTimestamp: Long,
    val version: Int
) {
    companion object
}
