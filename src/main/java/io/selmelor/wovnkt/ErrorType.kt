package io.selmelor.wovnkt

/**
 * Kind of failure sent with an error report.
 */
enum class ErrorType {
    FILE,
    INVALID,
    NETWORK,
    PARSE,
    UNKNOWN
}
