/*
 * Maps each key of required JSON "register" object to a creation result; other fields ignored.
 */
package com.atlassian.migration.bitbucket.types

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class UserBatchResponse(
    @JsonProperty(required = true, value = "register")
    val users: Map<String, UserCreationResponse>)
