/*
 * Wraps a list of pull requests read from JSON, ignoring unknown fields.
 */
package com.atlassian.migration.bitbucket.types

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class StashPullRequestMetadata(val pullRequests: List<StashPullRequest>) {
    companion object
}
