package uk.co.lanbetro.core.modules.tabbar

/**
 * The "tabs" entry of the theme JSON; null when the theme has none.
 */
class AppJsonTabs(val tabs: List<TabBarTab>?)
