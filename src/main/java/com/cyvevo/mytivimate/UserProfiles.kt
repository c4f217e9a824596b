/*
 * Tracks parental-control profiles: which profiles exist, which one is active, and which channels
 * each child profile may watch. All of this is persisted in the private "user_profiles"
 * preferences, and each profile also has its own state store for favorites and recents. The child
 * list and the per-child approval policies are read once and cached. Most changes write
 * preferences first, then update the caches, bump generation and clear source so that channels()
 * filters again. When profiles are enabled, a new instance starts locked until select() picks a
 * real profile.
 */
package com.cyvevo.mytivimate

import android.content.Context
import android.content.SharedPreferences

import java.util.HashSet
import java.util.UUID

class UserProfiles(private val context: Context) {
    data class User(val id: String) {
        companion object {
            val LOCKED = User("locked"); val ADULT = User("adult")
            val KIDS = User("young"); val OLDER_KIDS = User("older")
        }
    }
    val prefs = context.getSharedPreferences("user_profiles", Context.MODE_PRIVATE)
    /**
     * Always starts with the two built-in kid profiles, followed by any created ids stored
     * newline-separated under "children".
     */
    private var childUsers = readChildren()
    val children: List<User> get() = childUsers
    val users: List<User> get() = listOf(User.ADULT) + children
    /**
     * Incremented on selection, profile edits, creation and approval changes, but not by
     * toggleFavorite or remember.
     */
    var generation = 0; private set
    /**
     * The last list instance given to channels(); null forces the next call to filter again.
     */
    private var source: List<Channel>? = null
    private var visible: List<Channel> = emptyList()
    /**
     * Must come after childUsers, because readPolicies reads children, which reads childUsers.
     */
    private var policies = readPolicies()
    var user = if (enabled) User.LOCKED else User.ADULT; private set
    val enabled get() = prefs.getBoolean("enabled", false)
    /**
     * Adult is true whenever profiles are disabled, and locked is neither adult nor kids.
     */
    val adult get() = !enabled || user == User.ADULT
    val kids get() = enabled && user in children
    val locked get() = enabled && user == User.LOCKED
    val label get() = name(user)
    val kidsState get() = state(activeChild())
    private fun readChildren() = listOf(User.KIDS, User.OLDER_KIDS) +
        ProfileAppearance.childIds(prefs.getString("children", "").orEmpty()).map(::User)
    /**
     * Default-argument methods act on the younger built-in profile when the adult or locked
     * profile is active.
     */
    private fun activeChild() = if (kids) user else User.KIDS
    private fun legacy(age: KidsStarter.Age) = if (age == KidsStarter.Age.YOUNGER) User.KIDS else User.OLDER_KIDS
    /**
     * A missing or unknown stored age falls back by profile: OLDER_KIDS gets OLDER and every other
     * profile gets YOUNGER.
     */
    fun age(value: User) = KidsStarter.Age.entries.firstOrNull { it.key == prefs.getString("age_${value.id}", null) }
        ?: if (value == User.OLDER_KIDS) KidsStarter.Age.OLDER else KidsStarter.Age.YOUNGER
    fun state(age: KidsStarter.Age) = state(legacy(age))
    fun state(value: User): SharedPreferences = context.getSharedPreferences(ProfileAppearance.stateStore(value.id), Context.MODE_PRIVATE)
    fun key(value: User) = value.id
    fun name(value: User) = (when (value) {
        User.ADULT -> "Default"; User.KIDS -> "Kids · 7 & under"; User.OLDER_KIDS -> "Kids · 8–12"
        User.LOCKED -> "Choose a profile"; else -> "Kids"
    }).let { fallback -> prefs.getString("name_${value.id}", null)?.takeIf(ProfileAppearance::validName)?.takeIf { value != User.ADULT || it != "Adult" } ?: fallback }
    fun avatar(value: User) = prefs.getString("avatar_${value.id}", null)
        ?.takeIf { it in ProfileAppearance.avatars }
        ?: when (value) { User.ADULT -> "smile"; User.OLDER_KIDS -> "rocket"; else -> "fox" }
    fun appearance(value: User, name: String, avatar: String): Boolean = edit(value, name, avatar, age(value))
    fun edit(value: User, name: String, avatar: String, age: KidsStarter.Age): Boolean {
        // While enabled, adult means the ADULT profile is active, so only it may edit. An age is
        // stored only for child profiles.
        if (!enabled || !adult || value !in users || !ProfileAppearance.validName(name) || avatar !in ProfileAppearance.avatars) return false
        prefs.edit().putString("name_${value.id}", name).putString("avatar_${value.id}", avatar)
            .apply { if (value != User.ADULT) putString("age_${value.id}", age.key) }.apply()
        generation++; return true
    }
    fun exists(value: User) = value == User.ADULT || value in children
    /**
     * Returns null at capacity, on invalid input, or if the synchronous commit fails, and in that
     * case the in-memory state stays unchanged.
     */
    fun create(name: String, avatar: String, age: KidsStarter.Age): User? {
        if (!enabled || !adult || childUsers.size >= ProfileAppearance.MAX_CHILDREN || !ProfileAppearance.validName(name) || avatar !in ProfileAppearance.avatars) return null
        // The id is "child_" followed by the UUID's 32 hex digits.
        val user = User("child_" + UUID.randomUUID().toString().replace("-", ""))
        // Reads the stored id list rather than childUsers, because childUsers also holds the
        // built-ins, which must not be written to "children".
        val ids = ProfileAppearance.childIds(prefs.getString("children", "").orEmpty()) + user.id
        val empty = emptySet<String>()
        if (!prefs.edit().putString("children", ids.joinToString("\n")).putString("name_${user.id}", name)
                .putString("avatar_${user.id}", avatar).putString("age_${user.id}", age.key)
                .putStringSet(approvalKey(user), empty).putBoolean(initializedKey(user), true).commit()) return null
        childUsers = childUsers + user; policies[user] = ProfileChannels(empty); generation++; source = null
        return user
    }
    /**
     * Built-in profiles keep fixed keys, and created ones derive their keys from their id.
     */
    private fun approvalKey(value: User) = when (value) {
        User.KIDS -> "approved"; User.OLDER_KIDS -> "approved_older"; else -> "approved_${value.id}"
    }
    private fun initializedKey(value: User) = when (value) {
        User.KIDS -> "starter_initialized"; User.OLDER_KIDS -> "starter_older_initialized"; else -> "starter_${value.id}"
    }
    private fun entries(value: User) = prefs.getStringSet(approvalKey(value), emptySet()).orEmpty()
    private fun readPolicies() = children.associateWith { ProfileChannels(entries(it)) }.toMutableMap()
    /**
     * Any profile that isn't known becomes LOCKED, and last_profile is recorded only for a real
     * profile while enabled.
     */
    fun select(value: User) { user = if (value != User.LOCKED && value !in users) User.LOCKED else value; generation++; source = null; if (enabled && user != User.LOCKED) prefs.edit().putString("last_profile", user.id).apply() }
    fun lock() { if (enabled) select(User.LOCKED) }
    fun enable() { if (enabled) return; prefs.edit().putBoolean("enabled", true).apply(); select(User.ADULT) }
    fun disable() { if (!adult) return; prefs.edit().putBoolean("enabled", false).apply(); select(User.ADULT) }
    /**
     * Re-reads children and policies from storage, then starts locked again if profiles are
     * enabled.
     */
    fun reload() { childUsers = readChildren(); policies = readPolicies(); select(if (enabled) User.LOCKED else User.ADULT) }
    /**
     * Returns false for any profile without a policy, such as ADULT.
     */
    fun approved(c: Channel, forUser: User = activeChild()) = policies[forUser]?.allows(c) == true
    fun approved(c: Channel, forAge: KidsStarter.Age) = approved(c, legacy(forAge))
    /**
     * For each built-in child not yet marked initialized, it seeds starter channels only when
     * profiles are disabled and the child has no approvals; otherwise it just marks the child
     * initialized. For example, with both uninitialized and empty, and 5 unapproved
     * recommendations each, it returns 10.
     */
    fun initializeStarter(all: List<Channel>): Int {
        if (!adult) return 0
        var added = 0
        for (child in listOf(User.KIDS, User.OLDER_KIDS)) {
            if (!prefs.getBoolean(initializedKey(child), false)) {
                added += if (!enabled && entries(child).isEmpty()) addStarter(all, child)
                else { prefs.edit().putBoolean(initializedKey(child), true).apply(); 0 }
            }
        }
        return added
    }
    fun addStarter(all: List<Channel>, forUser: User = activeChild()): Int {
        if (!adult || forUser !in children) return 0
        val suggestions = KidsStarter.recommended(all, age(forUser)); if (suggestions.isEmpty()) return 0
        // Only suggestions not yet approved are added, and their count is the return value.
        val missing = suggestions.filterNot { approved(it, forUser) }
        val replacing = missing.mapTo(HashSet(), Channel::id)
        // an approval entry belongs to the channel id before its last unit separator
        val entries = entries(forUser).filterNot { it.substringBeforeLast('\u001F') in replacing }.toSet() +
            missing.map(ProfileChannels::entry)
        prefs.edit().putStringSet(approvalKey(forUser), entries)
            .putBoolean(initializedKey(forUser), true).apply(); policies[forUser] = ProfileChannels(entries); source = null; generation++; return missing.size
    }
    fun addStarter(all: List<Channel>, forAge: KidsStarter.Age) = addStarter(all, legacy(forAge))
    /**
     * Adds or refreshes entries for the given channels without removing other approvals, and
     * returns false, leaving the caches alone, if the commit fails.
     */
    fun approveSelection(channels: List<Channel>, forUser: User): Boolean {
        if (!enabled || !adult || forUser !in children) return false
        val replacing = channels.mapTo(HashSet(), Channel::id)
        val entries = entries(forUser).filterNot { it.substringBeforeLast('\u001F') in replacing }.toSet() +
            channels.map(ProfileChannels::entry)
        if (!prefs.edit().putStringSet(approvalKey(forUser), entries)
                .putBoolean(initializedKey(forUser), true).commit()) return false
        policies[forUser] = ProfileChannels(entries); source = null; generation++; return true
    }
    /**
     * Drops any existing entry for the channel and re-adds a fresh one when value is true.
     * Revoking also removes the channel from that child's favorites, recent list and last guide
     * channel.
     */
    fun approve(c: Channel, value: Boolean, forUser: User = activeChild()): Boolean {
        if (!adult || forUser !in children) return false
        val entries = entries(forUser).filterNot {
            it.substringBeforeLast('\u001F') == c.id
        }.toMutableSet(); if (value) entries += ProfileChannels.entry(c)
        prefs.edit().putStringSet(approvalKey(forUser), entries).apply()
        policies[forUser] = ProfileChannels(entries); source = null; generation++
        if (!value) state(forUser).edit().putStringSet("favorites", state(forUser).getStringSet("favorites", emptySet())
            .orEmpty() - c.id).putString("recent", state(forUser).getString("recent", "").orEmpty()
            .split('\n').filterNot { it == c.id }.joinToString("\n"))
            .apply { if (state(forUser).getString("last_guide_channel", null) == c.id) remove("last_guide_channel") }
            .apply()
        return true
    }
    fun approve(c: Channel, value: Boolean, forAge: KidsStarter.Age) = approve(c, value, legacy(forAge))
    /**
     * Adult sees everything and locked sees nothing. A kid gets the approved subset, cached by
     * list identity, so changing the same list instance in place isn't noticed until source is
     * cleared.
     */
    fun channels(all: List<Channel>): List<Channel> = when { adult -> all; !kids -> emptyList(); else -> {
        if (source !== all) { source = all; visible = all.filter { approved(it) } }; visible
    } }
    val age: KidsStarter.Age get() = age(activeChild())
    val favorites get() = kidsState.getStringSet("favorites", emptySet()).orEmpty()
    val recent get() = kidsState.getString("recent", "").orEmpty().split('\n').filter(String::isNotBlank)
    fun toggleFavorite(c: Channel) {
        // Only the active kid can change favorites, and only for approved channels; the call
        // toggles the id in or out.
        if (!kids || !approved(c)) return
        kidsState.edit().putStringSet("favorites", favorites.toMutableSet().apply {
            if (!remove(c.id)) add(c.id)
        }).apply()
    }
    fun remember(c: Channel) {
        if (!kids || !approved(c)) return
        // Moves the channel to the front without duplicates and keeps the 30 newest. For example,
        // recent [a,b,c] plus b gives [b,a,c].
        kidsState.edit().putString("recent", (listOf(c.id) + recent.filterNot { it == c.id }).take(30).joinToString("\n")).apply()
    }
}
