/*
 * Immutable value pairing a lane and sequence number with a text payload.
 */
package iris.db

public data class AllTools(
  public val lane: String,
  public val seq: Long,
  public val payload: String,
)
