package uk.co.lanbetro.core.modules.updater

/**
 * One FAQ group: a subject with its questions and answers.
 */
class MagnusFaqs(
        val subject: String,
        val faqs: List<MagnusFaq>
)

class MagnusFaq(
        val q: String,
        val a: String
)
