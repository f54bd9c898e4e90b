/*
 * Defines one GraphQL query that fetches a user by id along with a page of that user's recordings,
 * newest first. The query object holds the three variables. serializeVariables hands them to the
 * variables adapter, and adapter() supplies the response adapter that parses the reply into Data,
 * User and Recording. rootField ties the selection set to the root type. The companion holds the
 * id, name and query text that the Query methods return.
 */
package com.bellebex.backtrack.apollo

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj
import com.bellebex.backtrack.apollo.adapter.UserRecordingsQuery_ResponseAdapter
import com.bellebex.backtrack.apollo.adapter.UserRecordingsQuery_VariablesAdapter
import com.bellebex.backtrack.apollo.selections.UserRecordingsQuerySelections
import com.bellebex.backtrack.apollo.type.Query_root

/**
 * Lists recordings for a particular user
 */
data class UserRecordingsQuery(
  val user_id: Any,
  val limit: Int,
  val offset: Int
) : Query<UserRecordingsQuery.Data> {
  /**
   * The operation id is a fixed opaque string kept apart from the query text.
   */
  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    UserRecordingsQuery_VariablesAdapter.toJson(writer, customScalarAdapters, this)
  }

  override fun adapter(): Adapter<Data> = UserRecordingsQuery_ResponseAdapter.Data.obj()

  override fun rootField(): CompiledField = CompiledField.Builder(
      name = "data", type = Query_root.type
  ).selections(UserRecordingsQuerySelections.__root).build()

  /**
   * The where filter on id means the reply carries users as a list, not a single object.
   */
  data class Data(
    val user: List<User>
  ) : Query.Data

  data class User(
    val id: Any,
    val name: String?,
    val recordings: List<Recording>
  )

  /**
   * Each field mirrors one name in the query's recordings selection; short_id is the only non-null
   * string.
   */
  data class Recording(
    val id: Any,
    val title: String?,
    val created_at: Any,
    val json_payload: Any,
    val short_id: String
  )

  companion object {
    const val OPERATION_ID: String =
        "d23c434c0490d24876dff5d17b38034dc5aef988ac7d8138037212074c0296b1"
    const val OPERATION_NAME: String = "UserRecordingsQuery"

    /**
     * The text is built in a getter. Each ${'$'} puts a literal dollar sign in it, so $user_id,
     * $limit and $offset stay GraphQL variables instead of Kotlin templates.
     */
    val OPERATION_DOCUMENT: String
      get() =
        "query UserRecordingsQuery(${'$'}user_id: uuid!, ${'$'}limit: Int!, ${'$'}offset: Int!) { user(where: { id: { _eq: ${'$'}user_id }  } ) { id name recordings(limit: ${'$'}limit, offset: ${'$'}offset, order_by: { created_at: desc } ) { id title created_at json_payload short_id } } }"
  }
}
