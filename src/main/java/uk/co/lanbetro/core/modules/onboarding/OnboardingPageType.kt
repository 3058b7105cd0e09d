/*
 * Classifies pages so that unneeded permission pages can be filtered out.
 */
package uk.co.lanbetro.core.modules.onboarding

enum class OnboardingPageType {
    Info,
    Location,
    Storage,
}
