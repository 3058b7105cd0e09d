package uk.co.lanbetro.core.cms

/**
 * Base of the bundle writers. A bundle is written to <root>/<bundleId>/<language>/metadata.json,
 * with its content under <language>/contents and media in the folders PathType names.
 */
open class BundleWriter(val fileManager: FileManager) {
    var language: String = "en"

    /**
     * The paths a writer returns. folder is the name of the folder the kind of file goes in (Base
     * and EnBase get names of their own, so every kind has a distinct key).
     */
    enum class PathType(val folder: String) {
        Base("base"),
        EnBase("enBase"),
        Images("images"),
        Audio("audio"),
        Video("video"),
        Documents("documents")
    }

    fun createDirectoryIfNeededAtPath(path: String) {
        fileManager.fileFromRelativePath(path).mkdirs()
    }

    /**
     * Makes the media folders under <enBasePath>/contents and returns every path of the bundle.
     */
    protected fun createBundleFolders(basePath: String, enBasePath: String): HashMap<PathType, String> {
        val paths = hashMapOf(PathType.Base to basePath, PathType.EnBase to enBasePath)
        for (pathType in listOf(PathType.Images, PathType.Audio, PathType.Video, PathType.Documents)) {
            paths[pathType] = "$enBasePath/contents/${pathType.folder}"
            createDirectoryIfNeededAtPath(paths[pathType]!!)
        }
        return paths
    }
}
