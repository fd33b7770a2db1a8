package iris.net

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

// Per-purpose client variants. A call timeout of 0 disables the overall call limit.
fun OkHttpClient.streamClient(): OkHttpClient =
    newBuilder()
        .callTimeout(0L, TimeUnit.MILLISECONDS)
        .readTimeout(45_000L, TimeUnit.MILLISECONDS)
        .build()

/**
 * The whole call has no limit, but it fails if no data arrives for 40 s.
 */
fun OkHttpClient.pollClient(): OkHttpClient =
    newBuilder()
        .callTimeout(0L, TimeUnit.MILLISECONDS)
        .readTimeout(40_000L, TimeUnit.MILLISECONDS)
        .build()

/**
 * The 2 s cap keeps each health probe well inside the 10 s probe interval.
 */
fun OkHttpClient.healthClient(): OkHttpClient =
    newBuilder()
        .callTimeout(2_000L, TimeUnit.MILLISECONDS)
        .build()

/**
 * Allows a media call up to 300 s (5 min) from start to finish.
 */
fun OkHttpClient.mediaClient(): OkHttpClient =
    newBuilder()
        .callTimeout(300_000L, TimeUnit.MILLISECONDS)
        .build()
