/*
 * Immutable value holding lane, id, sequence number and a text payload.
 */
package iris.db

public data class Tool(
  public val lane: String,
  public val id: String,
  public val seq: Long,
  public val payload: String,
)
