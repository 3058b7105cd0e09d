package uk.co.lanbetro.core.wordpress

interface OnDownloadsCompleteListener {
    /**
     * Every download of the batch that was handled, each marked success or not.
     */
    fun onDownloadsCompleted(downloads: List<Download>)
}
