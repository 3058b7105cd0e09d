package uk.co.lanbetro.core.modules.trails

enum class PasswordResultType {
    NO_PASSWORD_REQUIRED,
    MATCHED,
    PASSWORD_WRONG_DATE,
    NO_MATCHING_PASSWORD,
    INVALID_PASSWORD
}
