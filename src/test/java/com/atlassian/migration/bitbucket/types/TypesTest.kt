/*
 * Checks the JSON mapping of the user-batch and pull-request types with Jackson's Kotlin mapper:
 * renamed and omitted fields on writing, a required field on reading, and tolerance of unknown
 * fields in nested objects.
 */
package com.atlassian.migration.bitbucket.types

import com.fasterxml.jackson.databind.exc.MismatchedInputException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TypesTest {
    private val mapper = jacksonObjectMapper()

    @Test
    fun `batch request drops users without aaid and leaves out a null email`() {
        // The middle user has no aaid, so the request leaves it out.
        val users = mapper.readValue<UserList>(
            """{"users": [{"aaid": "b", "fullName": "Bo", "active": true},
                {"fullName": "No Id", "active": true},
                {"aaid": "a", "email": "a@x", "fullName": "Al", "active": false}]}""",
        )

        // Keys come out renamed as aid_id and full_name, and email is absent for Bo, whose email
        // is null.
        assertEquals(
            """{"users":[{"aid_id":"b","full_name":"Bo","active":true},""" +
                """{"aid_id":"a","email":"a@x","full_name":"Al","active":false}]}""",
            mapper.writeValueAsString(UserBatchRequest.fromUserList(users)),
        )
    }

    @Test
    fun `batch response reads register and fails without it`() {
        // The register key fills the users property, and the unknown extra key is ignored.
        val response = mapper.readValue<UserBatchResponse>(
            """{"register": {"a": {"active": true, "status": "EMAIL_EXISTS", "details": "taken"}}, "extra": 1}""",
        )

        assertEquals(mapOf("a" to UserCreationResponse(true, CreationStatus.EMAIL_EXISTS, "taken")), response.users)
        // Without register, reading fails instead of yielding an empty map.
        assertThrows<MismatchedInputException> { mapper.readValue<UserBatchResponse>("""{"users": {}}""") }
    }

    @Test
    fun `pull-request export and metadata ignore unknown fields`() {
        val export = mapper.readValue<StashPullRequestExport>(
            """{"pullRequestCount": 1, "metadataFileIds": ["m"], "activityFileIds": [], "extra": 1}""",
        )
        // Unknown x keys sit at every nesting level: response, pull request, participant and ref.
        val metadata = mapper.readValue<StashPullRequestMetadata>(
            """{"pullRequests": [{"allParticipants": [{"role": "AUTHOR", "status": "APPROVED", "userId": "u", "x": 1}],
                "createdTimestamp": 1, "fromRef": {"displayId": "f", "latestCommit": "c1", "x": 1}, "id": 7,
                "state": "DECLINED", "title": "T", "toRef": {"displayId": "t", "latestCommit": "c2", "repoId": "r"},
                "updatedTimestamp": 2, "version": 3, "x": 1}], "x": 1}""",
        )

        assertEquals(StashPullRequestExport(1, listOf("m"), listOf()), export)
        val pullRequest = metadata.pullRequests.single()
        assertEquals(StashPullRequestState.DECLINED, pullRequest.state)
        // The participant's first field, absent from the JSON, reads as null.
        assertEquals(StashPullRequestParticipant(null, "AUTHOR", "APPROVED", "u"), pullRequest.allParticipants.single())
        // The equality holds with two arguments, leaving the ref's remaining field unset for
        // fromRef.
        assertEquals(StashPullRequestRef("f", "c1"), pullRequest.fromRef)
        assertEquals("r", pullRequest.toRef.repoId)
    }
}
