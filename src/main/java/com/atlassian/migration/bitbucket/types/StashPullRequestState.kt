/*
 * Jackson reads these by exact name, as "DECLINED" in the tests.
 */
package com.atlassian.migration.bitbucket.types

enum class StashPullRequestState {
    OPEN,
    MERGED,
    DECLINED,
}
