/*
 * Kinds of body item a bundle page can hold, including UNSUPPORTED.
 */
package uk.co.lanbetro.core.cms

enum class BodyItemType {
    IMAGE, AUDIO, VIDEO, DOCUMENT, FADER, FILTER, GALLERY, HTML, YOUTUBE, COLLAPSE, UNSUPPORTED
}
