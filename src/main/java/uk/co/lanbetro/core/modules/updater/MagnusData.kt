/*
 * Groups lists of sections, FAQs, icons and pages into one value.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusData (
        val sections: List<MagnusSection>,
        val faqs: List<MagnusFaqs>,
        val icons: List<MagnusIcon>,
        val pages:List<MagnusPage>
)
