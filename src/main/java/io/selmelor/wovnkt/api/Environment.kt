package io.selmelor.wovnkt.api

/**
 * env is matched against the env property. cdnHost becomes ConnectionConfig.apiUrl and reportHost
 * becomes reportUrl.
 */
internal enum class Environment(val env: String, val cdnHost: String, val reportHost: String) {
    PRODUCTION("prod", "app-api.example", "ee.example"),
    STAGING1("stg1", "staging.cdn.example", "staging.cdn.example"),
    STAGING2(
        "stg2",
        "staging2.cdn.example",
        "staging2.cdn.example"
    ),
    STAGING3(
        "stg3",
        "staging3.cdn.example",
        "staging3.cdn.example"
    ),
    STAGING4(
        "stg4",
        "staging4.cdn.example",
        "staging4.cdn.example"
    ),
    STAGING5(
        "stg5",
        "staging5.cdn.example",
        "staging5.cdn.example"
    ),
    STAGING6(
        "stg6",
        "staging6.cdn.example",
        "staging6.cdn.example"
    ),
    /**
     * The host includes a port, and ConnectionConfig always uses http for this entry.
     */
    DEVELOP("dev", "10.0.2.2:3000", "10.0.2.2:3000"); // Host IP address from android emulator
}
