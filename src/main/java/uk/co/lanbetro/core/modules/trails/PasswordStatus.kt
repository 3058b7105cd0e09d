package uk.co.lanbetro.core.modules.trails

/**
 * The outcome of checking a trail's passwords; wrongDatePasswords lists the entered passwords that
 * match but are outside their validity window.
 */
class PasswordStatus(val result: PasswordResultType, val wrongDatePasswords: List<TrailPassword>?)
