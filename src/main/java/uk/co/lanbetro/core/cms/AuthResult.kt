package uk.co.lanbetro.core.cms

/**
 * The answer of an auth request, read with Gson: {"token": "…"}.
 */
class AuthResult(val token: String?)
