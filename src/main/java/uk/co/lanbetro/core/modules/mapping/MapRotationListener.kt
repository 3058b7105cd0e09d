package uk.co.lanbetro.core.modules.mapping

/**
 * Told by MapRotationHelper when centering is wanted but the user is too far from every tracked
 * location.
 */
interface MapRotationListener {
    fun rotationDisabledAsUserTooFarAway()
}
