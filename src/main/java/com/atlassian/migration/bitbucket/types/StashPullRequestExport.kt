/*
 * Describes a pull request export: how many pull requests it holds, and the ids of its metadata
 * and activity files.
 */
package com.atlassian.migration.bitbucket.types

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class StashPullRequestExport(
    val pullRequestCount: Int,
    val metadataFileIds: List<String>,
    val activityFileIds: List<String>
) {
    companion object
}
