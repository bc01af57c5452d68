package io.selmelor.wovnkt

/**
 * Alert level sent with an error report.
 */
enum class ErrorLevel {
    WARNING,
    ERROR,
    FATAL
}
