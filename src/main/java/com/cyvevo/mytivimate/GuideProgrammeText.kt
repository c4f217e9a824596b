package com.cyvevo.mytivimate

/**
 * Chooses connected programme text without letting bar league names masquerade
 * as an episode or EPG summary.
 */
internal object GuideProgrammeText {
    private val generic = Regex(
        """(?i)^(?:Live:?\s*)?(?:NFL Football|NBA Basketball|College Football|College Basketball|NCAA Football|NCAA Basketball|NHL Hockey|MLB Baseball)$"""
    )

    /**
     * A distinct episode name wins; only bare league titles borrow the description lead, and a
     * lead repeating the title gives null.
     */
    fun detail(programme: Programme): String? {
        programme.guide?.episode?.takeIf { it.isNotBlank() && it != programme.title } ?.let { return it }
        if (!generic.matches(programme.title.trim())) return null
        return ProgrammeMatchText.lead(programme.description)
            ?.takeIf { it != programme.title }
    }
}
