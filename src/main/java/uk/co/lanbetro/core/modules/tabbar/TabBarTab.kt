package uk.co.lanbetro.core.modules.tabbar

import com.google.gson.annotations.SerializedName

/**
 * A tab description read from the theme JSON.
 */
class TabBarTab(
    val module: String,
    val title: String,
    val icon: String,
    @SerializedName("icon_selected") val iconSelected: String?,
    val config: Map<String, String>?,
    val showif: List<String>?
)
