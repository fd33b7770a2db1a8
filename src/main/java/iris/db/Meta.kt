/*
 * Immutable pair of a string key and string value_, compared by both.
 */
package iris.db

public data class Meta(
  public val key: String,
  public val value_: String,
)
