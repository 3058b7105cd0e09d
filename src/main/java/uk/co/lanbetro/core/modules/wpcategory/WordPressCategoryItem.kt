package uk.co.lanbetro.core.modules.wpcategory

/**
 * One row of a WordPress category screen: a sub-category or a place. itemId is the category or
 * bundle id; onSelected opens it.
 */
class WordPressCategoryItem(
    val title: String,
    val subtitle: String,
    val imagePath: String?,
    val itemId: String,
    val onSelected: () -> Unit
)
