/*
 * Converts the JSON response of UserRecordingsQuery to and from its Kotlin classes. Data reads the
 * user array through User, and each User reads its recordings array through Recording;
 * obj().list() wraps each adapter so that it handles one element of its array. Each fromJson loops
 * over selectName with its RESPONSE_NAMES, stores the value under the matched index, and ends the
 * loop on any index that has no branch. It then builds the object. Each toJson writes the same
 * keys in the same order.
 */
package com.bellebex.backtrack.apollo.adapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.AnyAdapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.list
import com.apollographql.apollo3.api.obj
import com.bellebex.backtrack.apollo.UserRecordingsQuery

/**
 * The uuid, timestamptz and jsonb scalars are read with AnyAdapter, so ids and dates arrive as
 * strings and json_payload as a LinkedHashMap.
 */
object UserRecordingsQuery_ResponseAdapter {
  object Data : Adapter<UserRecordingsQuery.Data> {
    /**
     * Positions in this list are the branch numbers in fromJson, so the list and the when branches
     * must change together.
     */
    val RESPONSE_NAMES: List<String> = listOf("user")

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
        UserRecordingsQuery.Data {
      var _user: List<UserRecordingsQuery.User>? = null

      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> _user = User.obj().list().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }

      // user is non-null in the result, so a response without a user key makes this !! throw a
      // NullPointerException.
      return UserRecordingsQuery.Data(
        user = _user!!
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      value: UserRecordingsQuery.Data
    ) {
      writer.name("user")
      User.obj().list().toJson(writer, customScalarAdapters, value.user)
    }
  }

  object User : Adapter<UserRecordingsQuery.User> {
    /**
     * The order here fixes branches 0 to 2 below.
     */
    val RESPONSE_NAMES: List<String> = listOf("id", "name", "recordings")

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
        UserRecordingsQuery.User {
      var _id: Any? = null
      var _name: String? = null
      var _recordings: List<UserRecordingsQuery.Recording>? = null

      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> _id = AnyAdapter.fromJson(reader, customScalarAdapters)
          1 -> _name = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          2 -> _recordings = Recording.obj().list().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }

      // id and recordings must have been read, or their !! throws. name stays null when it is
      // absent or JSON null.
      return UserRecordingsQuery.User(
        id = _id!!,
        name = _name,
        recordings = _recordings!!
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      value: UserRecordingsQuery.User
    ) {
      writer.name("id")
      AnyAdapter.toJson(writer, customScalarAdapters, value.id)

      writer.name("name")
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.name)

      writer.name("recordings")
      Recording.obj().list().toJson(writer, customScalarAdapters, value.recordings)
    }
  }

  object Recording : Adapter<UserRecordingsQuery.Recording> {
    /**
     * The order here fixes branches 0 to 4 below.
     */
    val RESPONSE_NAMES: List<String> =
        listOf("id", "title", "created_at", "json_payload", "short_id")

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
        UserRecordingsQuery.Recording {
      var _id: Any? = null
      var _title: String? = null
      var _created_at: Any? = null
      var _json_payload: Any? = null
      var _short_id: String? = null

      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> _id = AnyAdapter.fromJson(reader, customScalarAdapters)
          1 -> _title = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          2 -> _created_at = AnyAdapter.fromJson(reader, customScalarAdapters)
          3 -> _json_payload = AnyAdapter.fromJson(reader, customScalarAdapters)
          // short_id uses the non-null StringAdapter, unlike title. A JSON null here therefore
          // fails inside the adapter rather than at the !! below.
          4 -> _short_id = StringAdapter.fromJson(reader, customScalarAdapters)
          else -> break
        }
      }

      // Only title may be missing. Any other field that was never read makes its !! throw.
      return UserRecordingsQuery.Recording(
        id = _id!!,
        title = _title,
        created_at = _created_at!!,
        json_payload = _json_payload!!,
        short_id = _short_id!!
      )
    }

    /**
     * Keys are written in RESPONSE_NAMES order. A null title is written as JSON null, not left
     * out.
     */
    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      value: UserRecordingsQuery.Recording
    ) {
      writer.name("id")
      AnyAdapter.toJson(writer, customScalarAdapters, value.id)

      writer.name("title")
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.title)

      writer.name("created_at")
      AnyAdapter.toJson(writer, customScalarAdapters, value.created_at)

      writer.name("json_payload")
      AnyAdapter.toJson(writer, customScalarAdapters, value.json_payload)

      writer.name("short_id")
      StringAdapter.toJson(writer, customScalarAdapters, value.short_id)
    }
  }
}
