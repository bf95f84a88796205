/*
 * Pull request ref data; Jackson skips unknown JSON fields when reading it.
 */
package com.atlassian.migration.bitbucket.types

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class StashPullRequestRef(val displayId: String, val latestCommit: String, val repoId: String? = null) {
    companion object
}
