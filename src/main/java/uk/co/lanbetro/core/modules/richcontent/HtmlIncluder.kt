package uk.co.lanbetro.core.modules.richcontent

import uk.co.lanbetro.core.model.PageBundle

/**
 * Replaces `%%include:file.html%%` tokens in a piece of HTML with the contents of the
 * named file, resolved through the page bundle.
 */
class HtmlIncluder {
    private val regex = Regex("%%include:(.+?)%%")

    fun expandIncludes(html: String, page: PageBundle): String {
        val filenames = regex.findAll(html).map { it.groupValues[1] }.toList()

        var result = html
        for (filename in filenames) {
            val file = page.getImagePath(filename)
            if (file.exists()) {
                // Tokens whose file does not exist are left in the output unchanged. Every
                // occurrence of a found token is replaced, not only the first.
                result = result.replace("%%include:$filename%%", file.readText())
            }
        }
        return result
    }
}
