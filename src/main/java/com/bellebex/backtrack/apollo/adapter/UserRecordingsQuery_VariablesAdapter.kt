/*
 * Writes the query's user_id, limit and offset variables into the request's JSON. Variables are
 * only ever sent, never parsed, so fromJson refuses to run.
 */
package com.bellebex.backtrack.apollo.adapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.AnyAdapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.IntAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.bellebex.backtrack.apollo.UserRecordingsQuery

object UserRecordingsQuery_VariablesAdapter : Adapter<UserRecordingsQuery> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      UserRecordingsQuery {
    // Reading variables back from JSON is not supported for this query.
    throw IllegalStateException("Input type used in output position")
  }

  override fun toJson(
    writer: JsonWriter,
    customScalarAdapters: CustomScalarAdapters,
    value: UserRecordingsQuery
  ) {
    // user_id is a uuid scalar typed as Any, so AnyAdapter writes whatever value the caller
    // stored.
    writer.name("user_id")
    AnyAdapter.toJson(writer, customScalarAdapters, value.user_id)
    writer.name("limit")
    IntAdapter.toJson(writer, customScalarAdapters, value.limit)
    writer.name("offset")
    IntAdapter.toJson(writer, customScalarAdapters, value.offset)
  }
}
