package iris.protocol

import kotlinx.serialization.Serializable

/** A page of search hits. */
@Serializable
data class SearchResultsPayload(
    val hits: List<SearchHit> = emptyList(),
)
