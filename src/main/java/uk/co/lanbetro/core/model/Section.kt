package uk.co.lanbetro.core.model

import uk.co.lanbetro.core.theme.Theme

class Section {
    companion object {
        fun relatedSection(trail: TrailBundle): String? {
            // first see if there's a section specified
            val section = trail.section
            // An explicit section takes precedence over badge groups.
            if (section != null) {
                return trail.section
            } else {
                val theme = Theme.getInstance()
                // try to match a section with one of the badge_groups specified in the Trail
                trail.badgeGroups?.let {
                    // Groups are checked in order; the first one the theme defines under sections
                    // is returned.
                    for (group in it) {
                        if (theme.has("sections.$group")) {
                            return group
                        }
                    }
                }
            }

            return null
        }
    }
}
