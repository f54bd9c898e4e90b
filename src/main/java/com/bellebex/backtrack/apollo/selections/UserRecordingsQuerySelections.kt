/*
 * Describes the query's field tree as compiled selections. The root user field is filtered by id
 * and selects the user's id, name and recordings. recordings pages through the user's recordings
 * and selects the five fields that the response adapter reads. Names, nullability and order match
 * the RESPONSE_NAMES lists there.
 */
package com.bellebex.backtrack.apollo.selections

import com.apollographql.apollo3.api.CompiledArgument
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CompiledSelection
import com.apollographql.apollo3.api.CompiledVariable
import com.apollographql.apollo3.api.CustomScalarType
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.list
import com.apollographql.apollo3.api.notNull

object UserRecordingsQuerySelections {
  /**
   * These custom scalars map to kotlin.Any, which matches the AnyAdapter reads in the response
   * adapter.
   */
  private val uuidType = CustomScalarType("uuid", "kotlin.Any")
  private val timestamptzType = CustomScalarType("timestamptz", "kotlin.Any")
  private val jsonbType = CustomScalarType("jsonb", "kotlin.Any")
  private val stringType = CustomScalarType("String", "kotlin.String")
  private val userType = ObjectType.Builder(name = "user").build()
  private val recordingsType = ObjectType.Builder(name = "recordings").build()

  /**
   * title is the only nullable field here. The rest are notNull, as the adapter's !! checks
   * expect.
   */
  private val __recordings: List<CompiledSelection> = listOf(
    CompiledField.Builder(name = "id", type = uuidType.notNull()).build(),
    CompiledField.Builder(name = "title", type = stringType).build(),
    CompiledField.Builder(name = "created_at", type = timestamptzType.notNull()).build(),
    CompiledField.Builder(name = "json_payload", type = jsonbType.notNull()).build(),
    CompiledField.Builder(name = "short_id", type = stringType.notNull()).build()
  )

  /**
   * recordings takes the limit and offset variables for paging and is always ordered newest first
   * by created_at.
   */
  private val __user: List<CompiledSelection> = listOf(
    CompiledField.Builder(name = "id", type = uuidType.notNull()).build(),
    CompiledField.Builder(name = "name", type = stringType).build(),
    CompiledField.Builder(
      name = "recordings",
      type = recordingsType.notNull().list().notNull()
    ).arguments(listOf(
      CompiledArgument.Builder("limit", CompiledVariable("limit")).build(),
      CompiledArgument.Builder("offset", CompiledVariable("offset")).build(),
      CompiledArgument.Builder("order_by", mapOf("created_at" to "desc")).build()
    ))
    .selections(__recordings)
    .build()
  )

  /**
   * The where argument keeps only user rows whose id equals the user_id variable.
   */
  val __root: List<CompiledSelection> = listOf(
    CompiledField.Builder(
      name = "user",
      type = userType.notNull().list().notNull()
    ).arguments(listOf(
      CompiledArgument.Builder("where", mapOf("id" to mapOf("_eq" to CompiledVariable("user_id"))))
        .build()
    ))
    .selections(__user)
    .build()
  )
}
