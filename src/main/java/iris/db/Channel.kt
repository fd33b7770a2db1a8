/*
 * Immutable value holding a chat identifier and its text payload.
 */
package iris.db

public data class Channel(
  public val chat_id: String,
  public val payload: String,
)
