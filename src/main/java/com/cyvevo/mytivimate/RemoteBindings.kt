/*
 * Describes configurable remote-control keys for two scopes, the programme guide and the player,
 * as ordered action-id-to-label maps plus default binding lists. Each Binding ties a key code and
 * tap-or-hold to a default action id and derives a per-scope settings key from them. The player
 * list expands 13 tap bindings into a tap and a long-press copy each in the "player" scope, giving
 * 26 entries where the long copy keeps the tap's action. codeAlias folds alternative key codes
 * onto the codes these lists use.
 */
package com.cyvevo.mytivimate

import android.view.KeyEvent

object RemoteBindings {
    /**
     * defaultAction is an id from actions for guide bindings and from playerActions for player
     * ones; scope stays "guide" unless given.
     */
    data class Binding(val label: String, val code: Int, val hold: Boolean, val defaultAction: String, val scope: String = "guide") {
        /**
         * Unique per scope, code and press type, so the tap and hold of one key, or one key in
         * guide and player, never share a key; e.g. Long OK in the guide gives
         * remote_guide_23_hold.
         */
        val key: String get() = "remote_${scope}_${code}_${if (hold) "hold" else "tap"}"
    }

    /**
     * Neither binding list uses ENTER or the channel key codes, so events with those codes only
     * match a binding once passed through here; every other code is returned unchanged.
     */
    fun codeAlias(code: Int): Int = when (code) {
        KeyEvent.KEYCODE_ENTER -> KeyEvent.KEYCODE_DPAD_CENTER
        KeyEvent.KEYCODE_CHANNEL_UP -> KeyEvent.KEYCODE_PAGE_UP
        KeyEvent.KEYCODE_CHANNEL_DOWN -> KeyEvent.KEYCODE_PAGE_DOWN
        else -> code
    }

    /**
     * Insertion order is kept, so iteration lists actions in this order; keys are the ids a guide
     * Binding names as defaultAction.
     */
    val actions = linkedMapOf(
        "ignore" to "Ignore",
        "watch" to "Watch channel",
        "channel_actions" to "Channel actions",
        "external" to "Open in external player",
        "menu" to "Show menu",
        "groups" to "Show groups",
        "description" to "Show program description",
        "search" to "Search",
        "settings" to "Settings",
        "options" to "Channel options",
        "favorite" to "Change Favorite status",
        "back" to "Go back",
        "player" to "Return to player",
        "next" to "Scroll to next programs",
        "previous" to "Scroll to previous programs",
        "now" to "Return to current programs",
        "page_up" to "Page scroll channels up",
        "page_down" to "Page scroll channels down",
        "first" to "Go to first channel",
        "last" to "Go to last channel",
    )

    /**
     * Only OK, Back, Menu and Play/Pause have long-press entries here; Rewind and Fast forward
     * default to the same page actions as Pg+ and Pg-.
     */
    val guide = listOf(
        Binding("OK", KeyEvent.KEYCODE_DPAD_CENTER, false, "watch"),
        Binding("Long OK", KeyEvent.KEYCODE_DPAD_CENTER, true, "channel_actions"),
        Binding("Back", KeyEvent.KEYCODE_BACK, false, "back"),
        Binding("Long Back", KeyEvent.KEYCODE_BACK, true, "player"),
        Binding("Left", KeyEvent.KEYCODE_DPAD_LEFT, false, "groups"),
        Binding("Right", KeyEvent.KEYCODE_DPAD_RIGHT, false, "next"),
        Binding("Pg+ (Ch+)", KeyEvent.KEYCODE_PAGE_UP, false, "page_up"),
        Binding("Pg- (Ch-)", KeyEvent.KEYCODE_PAGE_DOWN, false, "page_down"),
        Binding("Menu", KeyEvent.KEYCODE_MENU, false, "menu"),
        Binding("Long Menu", KeyEvent.KEYCODE_MENU, true, "search"),
        Binding("Play/Pause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, false, "description"),
        Binding("Long Play/Pause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, true, "external"),
        Binding("Stop", KeyEvent.KEYCODE_MEDIA_STOP, false, "favorite"),
        Binding("Rewind (RW)", KeyEvent.KEYCODE_MEDIA_REWIND, false, "page_up"),
        Binding("Fast forward (FF)", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, false, "page_down"),
    )

    /**
     * Separate id set for the player scope; ids such as menu, back and search recur from actions
     * but carry player-specific labels.
     */
    val playerActions = linkedMapOf(
        "ignore" to "Ignore",
        "menu" to "Show player menu",
        "guide" to "TV guide",
        "back" to "Go back",
        "search" to "Search",
        "settings" to "Settings",
        "play_pause" to "Play / pause",
        "stop" to "Stop playback",
        "zap_next" to "Next channel",
        "zap_previous" to "Previous channel",
        "seek_back" to "Rewind",
        "seek_forward" to "Fast forward",
        "pip" to "Picture-in-picture",
        "multiview" to "Multiview",
        "captions" to "Toggle captions",
        "audio" to "Audio track",
        "subtitles" to "Subtitles",
    )

    // Each player key gets a tap and a long-press binding in the "player" scope.
    val player = listOf(
        Binding("OK", KeyEvent.KEYCODE_DPAD_CENTER, false, "menu"),
        Binding("Back", KeyEvent.KEYCODE_BACK, false, "back"),
        Binding("Up", KeyEvent.KEYCODE_DPAD_UP, false, "zap_previous"),
        Binding("Down", KeyEvent.KEYCODE_DPAD_DOWN, false, "zap_next"),
        Binding("Left", KeyEvent.KEYCODE_DPAD_LEFT, false, "seek_back"),
        Binding("Right", KeyEvent.KEYCODE_DPAD_RIGHT, false, "seek_forward"),
        Binding("Menu", KeyEvent.KEYCODE_MENU, false, "menu"),
        Binding("Play/Pause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, false, "play_pause"),
        Binding("Stop", KeyEvent.KEYCODE_MEDIA_STOP, false, "stop"),
        Binding("Rewind", KeyEvent.KEYCODE_MEDIA_REWIND, false, "seek_back"),
        Binding("Fast forward", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, false, "seek_forward"),
        Binding("Channel +", KeyEvent.KEYCODE_PAGE_UP, false, "zap_next"),
        Binding("Channel -", KeyEvent.KEYCODE_PAGE_DOWN, false, "zap_previous"),
    ).flatMap { listOf(it.copy(scope = "player"), it.copy(label = "Long ${it.label}", hold = true, scope = "player")) }
}
