package uk.co.lanbetro.core

/**
 * A class to store the properties of a Category.
 *
 */
class DatabaseCategory(
        /**
         * The id of the category.
         */
        val id: String,
        /**
         * The id of the parent category.
         */
        val parentId: String,
        /**
         * The text name of the category.
         */
        val name: String,
        /**
         * The number of places in this category.
         */
        val places: Int
)
