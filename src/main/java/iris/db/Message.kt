/*
 * Immutable value holding lane, id, timestamp and text payload; equality compares all four.
 */
package iris.db

public data class Message(
  public val lane: String,
  public val id: String,
  public val ts: Long,
  public val payload: String,
)
