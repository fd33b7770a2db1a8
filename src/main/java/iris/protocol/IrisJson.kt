package iris.protocol

import kotlinx.serialization.json.Json

/** The one JSON configuration used for every frame and cache row. */
object IrisJson {
    val instance: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
        coerceInputValues = true
    }
}
