/*
 * Checks profile ids, names, avatars and stored preference values for an adult profile, two fixed
 * kid profiles ("young", "older") and child profiles whose ids are "child_" plus 32 lowercase hex
 * digits. validPreference judges one key and value on its own. validRegistry judges a whole
 * preference map for consistency: the children list must parse, every child-scoped key must name a
 * listed child, and each listed child must carry a name, avatar, age and approval set.
 */
package com.cyvevo.mytivimate

object ProfileAppearance {
    const val MAX_CHILDREN = 16
    val keys = setOf("adult", "young", "older")
    val avatars = listOf("smile", "fox", "owl", "rocket", "star", "planet")
    fun childId(value: String) = value.matches(Regex("child_[0-9a-f]{32}"))
    /**
     * A value is accepted only in canonical form: at most 14 entries, no duplicates, each a child
     * id, and rejoining the entries must reproduce the input exactly. Any failure gives an empty
     * list, never a partial one; for example "child_<32 hex>\n" has one entry but rejoins without
     * the trailing newline, so it fails.
     */
    fun childIds(value: String) = value.split('\n').filter(String::isNotEmpty).takeIf {
        it.size <= 14 && it.distinct() == it && it.all(::childId) &&
            it.joinToString("\n") == value
    } ?: emptyList()
    /**
     * Throws for "adult" and for any unknown id, so only kid and child profiles map to a state
     * store.
     */
    fun stateStore(id: String) = when {
        id == "young" -> "kids_state"
        id == "older" -> "older_kids_state"
        childId(id) -> "${id}_state"
        else -> throw IllegalArgumentException("Failed requirement.")
    }
    fun profileKey(id: String) = id in keys || childId(id)
    /**
     * validName accepts only names already in this form, so " Ann" fails because cleaning trims
     * it.
     */
    fun cleanName(value: String) =
        value.filterNot(Char::isISOControl).trim().take(24)
    fun validName(value: String) = value.isNotEmpty() && value == cleanName(value)
    fun validPreference(key: String, value: Any): Boolean = when {
        // An empty string means no children, while a non-empty one must parse, since childIds
        // returns empty on any failure.
        key == "children" -> value is String && (value.isEmpty() || childIds(value).isNotEmpty())
        key == "last_profile" -> value is String && profileKey(value)
        key == "startup_profile" -> value is String && (
            value in setOf("young", "older") || childId(value)
        )
        key.startsWith("name_") && profileKey(key.removePrefix("name_")) ->
            value is String && validName(value)
        key.startsWith("avatar_") && profileKey(key.removePrefix("avatar_")) ->
            value in avatars
        // Ages apply only to kid and child profiles, and only the two kid profiles' names are
        // valid age values.
        key.startsWith("age_") && key.removePrefix("age_").let {
            it in setOf("young", "older") || childId(it)
        } -> value in setOf("young", "older")
        key.startsWith("approved_") && childId(key.removePrefix("approved_")) ->
            validApprovals(value)
        key.startsWith("starter_") && childId(key.removePrefix("starter_")) ->
            value is Boolean
        else -> false
    }

    // Each approval entry must end with a 64-character hex digest after a unit separator.
    fun validApprovals(value: Any) = value is Set<*> && value.all {
        it is String && it.substringAfterLast('\u001F').matches(
            Regex("[0-9a-f]{64}"),
        )
    }

    fun validRegistry(values: Map<String, Any?>): Boolean {
        // A missing "children" entry counts as no children, while a non-string value fails.
        val ids = (values["children"] ?: "") as? String ?: return false
        if (!validPreference("children", ids)) return false
        val children = childIds(ids)
        val targets = keys + children
        // Unlike validPreference, these two keys must name a fixed profile or a child actually
        // listed, not just any well-formed child id.
        if (values.any { it.key in setOf("last_profile", "startup_profile") && it.value !in targets }) return false
        // With start set to "custom", a missing startup_profile is null, which is not in the
        // allowed set, so the map fails.
        if (values["startup_profile"] == "adult" || (
                values["start"] == "custom" && values["startup_profile"] !in
                    (setOf("young", "older") + children)
                )) return false
        // Rejects per-child keys left behind for ids missing from the children list.
        if (values.keys.any { key -> listOf("name_", "avatar_", "age_", "approved_", "starter_").any {
            key.startsWith("${it}child_") && key.removePrefix(it) !in children
        } }) return false
        // starter_ is optional, but the other four keys are required; with no children, all() is
        // true.
        return children.all {
            validName((values["name_$it"] as? String) ?: "") && values["avatar_$it"] in avatars &&
                values["age_$it"] in setOf("young", "older") &&
                values["approved_$it"]?.let(::validApprovals) == true
        }
    }
}
