package uk.co.lanbetro.core.model

/**
 * How often a reward can be redeemed.
 */
enum class RewardUsage {
    ONCE, UNLIMITED
}
