/*
 * Builds the profile screens and dialogs: a fullscreen chooser and a manage screen made from
 * ProfilePickerView, plus AlertDialogs for editing a profile, reading a child's viewing activity,
 * admin actions and approving channels for each child. Only one window is held in `dialog`, and
 * show() and screen() dismiss the previous one before replacing it. Moving between screens works
 * through callbacks: each Back, Cancel or Done opens the screen above it, going manage → picker,
 * edit → manage, and groups → admin. Work that needs the PIN runs inside ParentalGuard callbacks.
 * Admin steps check profiles.adult again both on entry and inside their click handlers.
 * editingUser carries the chosen child from saveProfile or the admin menu into groups().
 */
package com.cyvevo.mytivimate

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.time.LocalDate
import java.time.format.DateTimeFormatter

internal class ProfileUi(private val host: MainActivity, private val profiles: UserProfiles, private val pin: ParentalGuard) {
    /**
     * The one window this class is showing, either a fullscreen screen or an AlertDialog; null
     * after close() or after the YouTube button dismisses it.
     */
    private var dialog: Dialog? = null
    /**
     * When recovery finishes, it reopens the profile chooser through this callback.
     */
    private val recovery = AdminRecoveryUi(host) { picker() }
    /**
     * Default child for groups() when none is passed. saveProfile and admin option 2 set it before
     * calling groups().
     */
    private var editingUser = UserProfiles.User.KIDS
    /**
     * Sends the guard's forgot-PIN action to the recovery flow, so a PIN prompt can reach it
     * without going through the picker.
     */
    init { pin.onForgot = { recover() } }

    /**
     * Tears down the window this class holds and the PIN and recovery UIs it owns. Call it when
     * the host goes away so no window outlives it.
     */
    fun close() { dialog?.dismiss(); dialog = null; pin.close(); recovery.close() }
    internal fun recover(enroll: Boolean = false) { host.prepareProfileChooser(); recovery.show(enroll) }

    /**
     * Every AlertDialog path goes through here. Cancelling by Back or by an outside touch goes to
     * manage() only while an admin session is active and profiles are on; in every other case it
     * goes to the chooser.
     */
    private fun show(value: AlertDialog) {
        dialog?.dismiss(); dialog = value
        value.setOnCancelListener { if (profiles.enabled && profiles.adult) manage() else picker() }
        value.show()
        // Sized after show(). On a 1920-pixel-wide screen the dialog is (1920 × .82).toInt() =
        // 1574 pixels wide, and its height wraps the content.
        value.window?.setLayout((host.resources.displayMetrics.widthPixels * .82).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Called at startup, this shows the chooser only when profiles report locked. Otherwise
     * nothing opens.
     */
    fun start() { if (profiles.locked) picker() }

    fun menu() { picker() }

    /**
     * A getter, so each use reads the current list from profiles rather than a snapshot.
     */
    private val users get() = profiles.users
    private fun role(user: UserProfiles.User) = if (user == UserProfiles.User.ADULT) "Admin" else "Ages ${profiles.age(user).label}"
    /**
     * ADULT is selected before edit(null) because edit returns at once unless profiles.adult
     * holds. Both steps run in the second callback of unlockFresh, and picker() is passed as the
     * first.
     */
    fun addFromPicker() = pin.unlockFresh({ picker() }) { profiles.select(UserProfiles.User.ADULT); edit(null) }

    fun setup() {
        // Once profiles are on, this only reopens the chooser and never replaces the Admin PIN.
        // Changing the PIN goes through changeAdultPin.
        if (profiles.enabled) { picker(); return }
        // profiles.enable() runs only in the callback of setPin, so profiles cannot turn on
        // without a PIN having been set.
        pin.setPin { profiles.enable(); manage() }
    }

    fun changeAdultPin() {
        // With profiles off there is no Admin PIN to change, so the call does nothing.
        if (!profiles.enabled) return
        pin.unlockFresh({ picker() }) {
            profiles.select(UserProfiles.User.ADULT)
            // Both the cancel path and the success path end on the chooser. The toast confirms a
            // change only on success.
            pin.setPin({ picker() }) { Toast.makeText(host, "Admin PIN changed", Toast.LENGTH_SHORT).show(); picker() }
        }
    }

    /**
     * Fullscreen dialog for ProfilePickerView screens. back() is the only way out, because the
     * dialog cannot be cancelled, so show()'s cancel routing never applies here.
     */
    private fun screen(view: ProfilePickerView, back: () -> Unit, focus: String) {
        dialog?.dismiss()
        val value = Dialog(host, android.R.style.Theme_Material_NoActionBar_Fullscreen)
        value.setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        value.setCancelable(false)
        // Both key events for Back are consumed, but back() runs only on ACTION_UP. One press
        // therefore moves back exactly once.
        value.setOnKeyListener { _, code, event -> if (code == KeyEvent.KEYCODE_BACK) { if (event.action == KeyEvent.ACTION_UP) back(); true } else false }
        dialog = value
        value.show()
        value.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        value.window?.setBackgroundDrawable(ColorDrawable(Color.rgb(14, 20, 30)))
        // Copies the activity's system UI flags so the fullscreen dialog keeps the same bar
        // visibility as the player behind it.
        value.window?.decorView?.systemUiVisibility = host.window.decorView.systemUiVisibility
        // Focus is placed after show() so the view is attached. The id must match an id given to a
        // card or action.
        view.focusCard(focus)
    }

    /**
     * Rebuilds the chooser from current profile state each time. Cards carry ids of the form
     * "profile:" + key, and the screen focuses "profile:adult".
     */
    fun picker() {
        host.prepareProfileChooser()
        // Returns after prepareProfileChooser so no window is created for an activity that is
        // going away.
        if (host.isDestroyed || host.isFinishing) return
        val view = ProfilePickerView(
            host,
            "Who's watching?",
            "GF75 0.7.27 · " + if (profiles.enabled) "Your channels. Your favorites. Your own place to watch." else "Create an Admin PIN to activate your Kids profiles.",
        )
        view.cards(users.map { user ->
            val message = if (user == UserProfiles.User.ADULT) {
                if (profiles.enabled) "Admin · PIN required" else "Continue watching"
            } else "${role(user)}\nApproved channels only"
            ProfilePickerView.Card("profile:${profiles.key(user)}", profiles.name(user), message, profiles.avatar(user)) {
                // With profiles off, the Admin card enters directly and any child card starts
                // setup. With profiles on, only the Admin card needs a fresh PIN unlock, and
                // children are selected directly.
                if (!profiles.enabled) if (user == UserProfiles.User.ADULT) host.selectUser(user) else setup()
                else if (user == UserProfiles.User.ADULT) pin.unlockFresh({ picker() }) { host.selectUser(user) }
                else host.selectUser(user)
            }
        })
        if (profiles.enabled) {
            view.action("Manage profiles · PIN", "manage-profiles") { pin.unlockFresh({ picker() }) { profiles.select(UserProfiles.User.ADULT); manage() } }
            // Add profile is offered only while the child count is below
            // ProfileAppearance.MAX_CHILDREN. At the cap the action is left out.
            if (profiles.children.size < ProfileAppearance.MAX_CHILDREN) view.action("Add profile · PIN", "add-profile") { addFromPicker() }
            view.action("Change Admin PIN", "change-adult-pin") { changeAdultPin() }
            view.action("Forgot Admin PIN", "forgot-admin-pin") { recover(false) }
            view.action("Save recovery key on phone", "save-admin-recovery") { recover(true) }
        } else view.action("Set up profiles", "setup-profiles") { setup() }
        view.action("Exit GF75", "exit-profiles") { host.finish() }
        // Back on the chooser closes the activity when profiles are on. When they are off, it
        // enters as ADULT.
        screen(view, { if (profiles.enabled) host.finish() else host.selectUser(UserProfiles.User.ADULT) }, "profile:adult")
    }

    private fun manage() {
        // Without an active admin session, this falls back to the chooser instead of showing
        // editable cards.
        if (!profiles.enabled || !profiles.adult) return picker()
        val view = ProfilePickerView(host, "Manage profiles", "Choose a profile to change its name, picture, age range or approved channels.")
        val cards = users.map { user -> ProfilePickerView.Card("edit:${profiles.key(user)}", profiles.name(user), role(user), profiles.avatar(user)) { edit(user) } }
        // The add card calls edit(null) directly with no PIN, because reaching manage() already
        // requires profiles.adult.
        val additions = if (profiles.children.size < ProfileAppearance.MAX_CHILDREN)
            listOf(ProfilePickerView.Card("add-profile", "Add profile", "A separate space for each child", "star") { edit(null) })
        else emptyList()
        view.cards(cards + additions)
        view.action("Profile settings", "profile-settings") { admin() }
        view.action("Change Admin PIN", "change-adult-pin") { changeAdultPin() }
        view.action("Save recovery key on phone", "save-admin-recovery") { recover(true) }
        view.action("Done", "profiles-done") { picker() }
        // Back returns to the chooser, and focus starts on the Admin edit card.
        screen(view, { picker() }, "edit:adult")
    }

    /**
     * A null user means creating a new child profile, and adult marks the Admin profile. The age
     * radios, starter checkbox and per-child buttons are added only for the cases that apply.
     */
    private fun edit(user: UserProfiles.User?) {
        if (!profiles.enabled || !profiles.adult) return
        val adult = user == UserProfiles.User.ADULT
        val page = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL; setPadding(28, 8, 28, 8) }
        // Names are capped at 24 characters as typed. saveProfile cleans the text again with
        // cleanName before saving.
        val name = EditText(host).apply { tag = "profile-name"; setSingleLine(); hint = "Profile name"; filters = arrayOf(InputFilter.LengthFilter(24)); setText(user?.let(profiles::name) ?: "") }
        page.addView(name)
        page.addView(TextView(host).apply { text = if (adult) "Admin · PIN required" else if (user == null) "Own approved channels, favorites, recent channels and search history" else "Age changes keep approved channels. Review them below."; setPadding(0, 8, 0, 8) })
        // A new profile starts at YOUNGER. Each radio button's click handler rewrites this
        // captured var, so the save handlers read the last choice.
        var age = user?.let(profiles::age) ?: KidsStarter.Age.YOUNGER
        if (!adult) {
            val ages = RadioGroup(host).apply { orientation = RadioGroup.HORIZONTAL; tag = "profile-age" }
            KidsStarter.Age.entries.forEach { option ->
                ages.addView(RadioButton(host).apply { id = View.generateViewId(); tag = "age:${option.key}"; text = "Ages ${option.label}"; isChecked = age == option; setOnClickListener { age = option } }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            page.addView(ages)
        }
        // A new profile starts with the "fox" avatar. Clicking an avatar button rewrites this var
        // and redraws the highlights.
        var avatar = user?.let(profiles::avatar) ?: "fox"
        val avatars = LinearLayout(host)
        val avatarButtons = mutableListOf<LinearLayout>()
        // Redraws every avatar button: a fill when the button has focus, and a blue stroke when
        // its tag equals the selected key. Both states can show on different buttons at the same
        // time.
        fun highlight() = avatarButtons.forEach { item ->
            item.background = GradientDrawable().apply {
                cornerRadius = 12f
                setColor(if (item.hasFocus()) Color.rgb(48, 65, 85) else Color.TRANSPARENT)
                setStroke(3, if (item.tag == avatar) Color.rgb(90, 185, 245) else Color.TRANSPARENT)
            }
        }
        ProfileAppearance.avatars.forEach { key ->
            val item = LinearLayout(host).apply { tag = key; orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; isFocusable = true; isClickable = true; contentDescription = "$key avatar"; setPadding(8, 8, 8, 8); addView(ProfileAvatarView(host, key), LinearLayout.LayoutParams((56 * host.resources.displayMetrics.density).toInt(), (56 * host.resources.displayMetrics.density).toInt())); setOnClickListener { avatar = key; highlight() }; onFocusChangeListener = View.OnFocusChangeListener { _, _ -> highlight() } }
            avatarButtons += item
            avatars.addView(item, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        // Drawn once before any focus change, so the default avatar is already outlined when the
        // dialog opens.
        highlight()
        page.addView(avatars)
        // Always created, because saveProfile takes it as a parameter. It is added to the page
        // only for new profiles, and saveProfile checks it only when user is null.
        val starter = CheckBox(host).apply { tag = "profile-starter"; text = "Review suggested starter channels after creating this profile"; isChecked = true }
        if (user == null) page.addView(starter)
        if (adult) page.addView(Button(host).apply { text = "Change Admin PIN"; tag = "change-adult-pin"; setOnClickListener { changeAdultPin() } })
        if (user != null && !adult) {
            page.addView(Button(host).apply { text = "TV viewing activity"; tag = "viewing-activity"; setOnClickListener { viewingHistory(user) } })
            // Rechecks admin, then drops the tracked window without a replacement before switching
            // to ADULT and opening the library for this child's id.
            page.addView(Button(host).apply { text = "YouTube library · review videos"; setOnClickListener { if (profiles.adult) { dialog?.dismiss(); dialog = null; host.selectUser(UserProfiles.User.ADULT); host.openYouTube(profileId = user.id) } } })
        }
        val content = ScrollView(host).apply { addView(page) }
        // Passing a null listener to the positive button and replacing it after show() keeps the
        // dialog open when saveProfile sets an error on the name field.
        val control = AlertDialog.Builder(host).setTitle(if (user == null) "Add child profile" else "Edit profile").setView(content)
            .setPositiveButton(if (user == null) "Create" else "Save", null).setNegativeButton("Cancel") { _, _ -> manage() }
        // Only existing child profiles get the neutral button, and it always continues on to
        // channel setup.
        if (user != null && !adult) control.setNeutralButton("Save & channels", null)
        val value = control.create(); show(value)
        // getButton is used only after show(), because AlertDialog builds its buttons when it is
        // shown.
        val save = value.getButton(AlertDialog.BUTTON_POSITIVE)
        // avatar and age are vars captured by the lambda, so the values read at click time are the
        // user's latest choices. For a new profile, keepOpen is true.
        save.setOnClickListener { saveProfile(name, user, avatar, age, starter, user == null) }
        if (user != null && !adult) value.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { saveProfile(name, user, avatar, age, starter, true) }
    }

    /**
     * A blank cleaned name or a failed store sets an error on the name field and leaves the dialog
     * open. keepOpen decides whether the flow returns to manage() or goes on to channel setup.
     */
    private fun saveProfile(name: EditText, user: UserProfiles.User?, avatar: String, age: KidsStarter.Age, starter: CheckBox, keepOpen: Boolean) {
        if (!profiles.enabled || !profiles.adult) return picker()
        val displayName = ProfileAppearance.cleanName(name.text.toString())
        if (displayName.isEmpty()) { name.error = "Enter a profile name"; return }
        // create returns the new user or null. edit returns a Boolean, which maps to the same user
        // or to null, so both cases share one failure check.
        val editedUser = if (user == null) profiles.create(displayName, avatar, age) else if (profiles.edit(user, displayName, avatar, age)) user else null
        if (editedUser == null) { name.error = "Unable to save this profile"; return }
        // An edit saved with the plain Save button ends on the manage screen.
        if (!keepOpen) return manage()
        editingUser = editedUser
        // A new profile with the starter box checked goes to the starter review. Every other
        // continuing save goes to the channel groups for editingUser.
        if (user == null && starter.isChecked) reviewStarter(editedUser) else groups()
    }

    /**
     * days == 0 shows the summary menu. Any other value lists the rows for the last `days` days,
     * counting today. The user must be a child profile of an active admin session.
     */
    private fun viewingHistory(user: UserProfiles.User, days: Int = 0) {
        if (!profiles.enabled || !profiles.adult || user !in profiles.children) return
        val rows = host.viewingActivity.rows(user)
        val today = LocalDate.now()
        if (days == 0) {
            // Row positions 0–2 of the menu index into this list, so the labels and periods must
            // stay in the same order.
            val periods = listOf(1, 7, 30)
            val labels = listOf("Today", "Past 7 days", "Past 30 days").mapIndexed { index, title ->
                val total = rows.recentDays(today, periods[index]).sumOf { it.watchedMs }
                "$title · ${total.formatDuration()}"
            } + "What this includes"
            // The menu has four rows: three periods and "What this includes". Back returns to the
            // edit dialog for this user.
            show(AlertDialog.Builder(host).setTitle("${profiles.name(user)} · TV viewing").setItems(labels.toTypedArray()) { _, which ->
                if (!profiles.adult) return@setItems
                // Rows 0–2 open the matching period, so tapping "Past 7 days" calls
                // viewingHistory(user, 7). Row 3 shows the explanation, whose Done button returns
                // to this menu.
                if (which < 3) viewingHistory(user, periods[which])
                else show(AlertDialog.Builder(host).setTitle("About TV viewing activity")
                    .setMessage("Approximate channel playback inside GF75 on this TV, recorded from this update. Pauses, loading and long sleep gaps are excluded. Up to 30 days are kept with this child's profile. This is station time, not proof of a particular programme. YouTube videos are reviewed separately in YouTube library. Prime and other apps are not included. This screen does not set a time limit.")
                    .setPositiveButton("Done") { _, _ -> viewingHistory(user) }.create())
            }.setNegativeButton("Back") { _, _ -> edit(user) }.create())
            return
        }
        val visible = rows.recentDays(today, days)
        val period = if (days == 1) "Today" else "Past $days days"
        val total = visible.sumOf { it.watchedMs }
        val dialog = AlertDialog.Builder(host).setTitle("$period · ${total.formatDuration()}")
            .setPositiveButton("Back") { _, _ -> viewingHistory(user) }
        // Tapping a row re-shows the same period, because the item list closes the dialog when it
        // is clicked. Back returns to the summary menu.
        if (visible.isEmpty()) dialog.setMessage("No channel playback recorded for this period. Activity starts when this child watches TV inside GF75.")
        else dialog.setItems(visible.map { row ->
            "${LocalDate.parse(row.day).format(DateTimeFormatter.ofPattern("EEE, MMM d"))} · ${row.name}\n${row.watchedMs.formatDuration()}"
        }.toTypedArray()) { _, _ -> viewingHistory(user, days) }
        show(dialog.create())
    }

    /**
     * Keeps rows whose day is on or after today minus (days − 1). For days = 7 that covers seven
     * calendar days, today included. For days = 1 it covers only today.
     */
    private fun List<ChannelViewingDay>.recentDays(today: LocalDate, days: Int): List<ChannelViewingDay> {
        val oldest = today.minusDays((days - 1).toLong()).toString()
        // Compares dates as strings. This works because LocalDate.toString gives yyyy-MM-dd, which
        // sorts like the dates, and row.day is parsed as the same ISO form at display time.
        return filter { it.day >= oldest }
    }

    /**
     * Below one minute the value shows as whole seconds, and otherwise as whole minutes rounded
     * down. So 59,999 ms gives "59 sec" and 125,000 ms gives "2 min".
     */
    private fun Long.formatDuration(): String = if (this < 60_000L) "${this / 1000L} sec" else "${this / 60_000L} min"

    /**
     * Admin menu. Each row's position in actions picks its branch in the when below, so the two
     * must be reordered together.
     */
    fun admin() {
        if (!profiles.adult) return
        val actions = arrayOf(
            "Switch to Kids",
            "Switch profile",
            "Kids channels · choose a profile",
            "Startup profile",
            "Change Admin PIN",
            "Turn off profiles",
        )
        show(
            AlertDialog.Builder(host).setTitle("Admin").setItems(actions) { _, which ->
                if (!profiles.adult) return@setItems
                // Every branch runs after a second profiles.adult check, because the dialog can
                // outlive the session.
                when (which) {
                    0 -> chooseChild { host.selectUser(it) }
                    1 -> picker()
                    2 -> chooseChild { editingUser = it; groups() }
                    // Shows only an explanation, whose Done button returns to this menu.
                    3 -> {
                        show(AlertDialog.Builder(host)
                            .setTitle("When GF75 opens")
                            .setMessage("Choose a profile at startup. Default is highlighted; Kids never opens automatically. The Admin PIN is still required for Default.")
                            .setPositiveButton("Done") { _, _ -> admin() }
                            .create())
                    }
                    4 -> changeAdultPin()
                    // Turning profiles off needs a fresh PIN unlock even inside an admin session.
                    // Cancelling the unlock returns to this menu.
                    5 -> pin.unlockFresh({ admin() }) {
                        show(AlertDialog.Builder(host)
                            .setTitle("Turn off profiles?")
                            .setMessage("Everyone using GF75 will have access to the full player again.")
                            .setPositiveButton("Turn off") { _, _ -> profiles.disable(); host.selectUser(UserProfiles.User.ADULT) }
                            .setNegativeButton("Cancel") { _, _ -> admin() }
                            .create())
                    }
                }
            }.setNegativeButton("Done") { _, _ -> manage() }.create(),
        )
    }

    /**
     * Lists child profiles with their age and a count of approved channels. The count rescans
     * every channel for each child, which costs children × channels checks.
     */
    private fun chooseChild(action: (UserProfiles.User) -> Unit) {
        if (!profiles.adult) return
        val children = profiles.children
        // `which` indexes the same children list used for the labels, so each row maps to the
        // right profile.
        show(AlertDialog.Builder(host).setTitle("Choose a child profile")
            .setItems(children.map { profiles.name(it) + " · Ages " + profiles.age(it).label + " · ${host.repo.channels.count { channel -> profiles.approved(channel, it) }} approved" }.toTypedArray()) { _, which -> if (profiles.adult) action(children[which]) }
            .setNegativeButton("Back") { _, _ -> admin() }.create())
    }

    /**
     * Menu of channel sources for one child. Rows 0–3 are fixed, and every row from 4 on is a
     * channel group.
     */
    private fun groups(target: UserProfiles.User = editingUser) {
        if (!profiles.adult || target !in profiles.children) return
        val age = profiles.age(target)
        val targetName = profiles.name(target)
        // Channels whose name starts with '#' after leading spaces are left out of the group list
        // and its counts.
        val all = host.repo.channels.filterNot { it.name.trimStart().startsWith('#') }
        // The map sorts group names ignoring case; "kids" and "Kids" stay separate keys, ordered by
        // case. The menu row order follows this sort.
        val grouped = all.groupBy { it.group }.toSortedMap(String.CASE_INSENSITIVE_ORDER.then(naturalOrder()))
        // A frozen key order, so that row which − 4 resolves to the same group that was shown. For
        // example, tapping row 5 opens keys[1].
        val keys = grouped.keys.toList()
        show(AlertDialog.Builder(host).setTitle("Channels for $targetName")
            .setItems((listOf("Search all channels", "Review approved channels", "Review and approve ${age.label} starter channels", "Choose live TV channels") +
                keys.map { "$it · ${grouped[it]!!.size}" }).toTypedArray()) { _, which ->
                if (!profiles.adult) return@setItems
                // Row 2 leads to the starter review instead of a plain channel list.
                if (which == 2) return@setItems reviewStarter(target)
                // Rows 0, 1 and 3 take the full repo list. channels() then removes '#' names
                // again, so every source ends up filtered the same way.
                val source = when (which) { 0 -> host.repo.channels; 1 -> host.repo.channels.filter { isApproved(target, it) }; 3 -> host.repo.channels.filter(KidsStarter::live); else -> grouped[keys[which - 4]]!! }
                // A group row is titled with its group name. The other rows are titled with the
                // child's name.
                channels(source, if (which >= 4) keys[which - 4] else targetName, target)
            }.setNegativeButton("Back") { _, _ -> admin() }.create())
    }

    private fun isApproved(user: UserProfiles.User, channel: Channel): Boolean = profiles.approved(channel, user)

    /**
     * Builds a StarterSelection from the channels recommended for the child's age, marking those
     * already approved. New picks are stored only when Approve selected succeeds.
     */
    internal fun reviewStarter(target: UserProfiles.User) {
        if (!profiles.enabled || !profiles.adult || target !in profiles.children) return
        val selection = StarterSelection(KidsStarter.recommended(host.repo.channels, profiles.age(target))) { profiles.approved(it, target) }
        // The rows the list currently shows. Search replaces it with a filtered copy of
        // selection.rows, while toggles always act on selection.
        var filtered = selection.rows
        val content = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 8, 24, 8) }
        content.addView(TextView(host).apply {
            text = "Suggestions for parent review, not a guarantee of suitable programming. Select each channel you want to approve for ${profiles.name(target)}.\nExisting approvals stay unchanged. Cancel discards new selections."
            setPadding(0, 4, 0, 12)
        })
        // The later search listener finds this field as child 1 of content, after the note text.
        // Adding views in a different order would break that cast.
        content.addView(EditText(host).apply { hint = "Find a suggested channel"; setSingleLine() })
        val status = TextView(host).apply { setPadding(0, 4, 0, 8) }
        content.addView(status)
        // Focusable so the remote's D-pad moves through rows. Each row turns off its own focus, so
        // clicks reach the list's item listener.
        val list = ListView(host).apply { tag = "starter-review-list"; isFocusable = true }
        val adapter = object : BaseAdapter() {
            override fun getCount() = filtered.size
            override fun getItem(position: Int) = filtered[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val channel = filtered[position]
                // Reuses the recycled row when possible. Each position sets text, check state and
                // colour again, so no state carries over.
                val row = (convertView as? CheckedTextView)
                    ?: (host.layoutInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false) as CheckedTextView)
                val categories = KidsStarter.choice(channel)?.categories?.mapNotNull { KidsStarter.names[it] }?.joinToString(" · ").orEmpty()
                // The second line reads "Already approved", or the starter category names, or "Not
                // approved" when no category name is known.
                row.text = channel.name + "\n" + if (selection.alreadyApproved(channel)) "Already approved" else categories.ifBlank { "Not approved" }
                row.isChecked = selection.checked(channel)
                row.isFocusable = false
                row.setTextColor(Color.WHITE)
                return row
            }
        }
        list.adapter = adapter
        content.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (host.resources.displayMetrics.heightPixels * .42).toInt()))
        // As in edit(), a null positive listener is replaced after show() so the dialog stays open
        // on errors.
        val value = AlertDialog.Builder(host).setTitle("Review starter channels · ${profiles.name(target)}").setView(content)
            .setPositiveButton("Approve selected", null).setNegativeButton("Cancel") { _, _ -> groups(target) }.create()
        show(value)
        // Replaces the cancel routing that show() installed, so Back returns to this child's
        // groups instead of to manage or the chooser.
        value.setOnCancelListener { groups(target) }
        // Updates the counts and enables Approve only when at least one new row is selected and
        // selection.additions still resolves against the current repo channels.
        fun refresh() {
            status.text = if (selection.rows.isEmpty()) "No matching suggestions. Load your provider or choose channels manually."
            else "${selection.count} new selections · ${selection.rows.count { selection.alreadyApproved(it) }} already approved"
            value.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
                selection.count > 0 && selection.additions(host.repo.channels) != null
        }
        // position indexes filtered, the list as shown, so a toggle during a search hits the row
        // the user sees.
        list.setOnItemClickListener { _, _, position, _ -> if (profiles.adult) { selection.toggle(filtered[position]); adapter.notifyDataSetChanged(); refresh() } }
        (content.getChildAt(1) as EditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke filters from the full selection.rows, so deleting text brings
                // hidden rows back, with their checks kept in selection.
                val query = value?.toString().orEmpty(); filtered = selection.rows.filter { it.name.contains(query, ignoreCase = true) }; adapter.notifyDataSetChanged()
            }
            override fun afterTextChanged(value: Editable?) = Unit
        })
        value.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Checks profile state again at press time, because the profiles or the session may
            // have changed while the dialog was open.
            if (!profiles.enabled || !profiles.adult || target !in profiles.children) return@setOnClickListener
            val additions = selection.additions(host.repo.channels)
            // A null result from additions disables Approve until the review is reopened. A failed
            // approveSelection keeps the dialog and its selections for a retry.
            if (additions == null) {
                status.text = "The provider changed a selected channel. Cancel and review the updated suggestions."
                value.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            }
            else if (profiles.approveSelection(additions, target)) { value.dismiss(); groups(target) }
            else status.text = "Unable to save approvals. Your previous selections are unchanged. Try again."
        }
        // Runs after show() and after the listeners are set, because refresh() reads the positive
        // button.
        refresh(); list.requestFocus()
    }

    /**
     * Lists channels for one child, each checkbox showing stored approval. Toggling writes at
     * once, and there is no Cancel.
     */
    private fun channels(all: List<Channel>, title: String, target: UserProfiles.User) {
        if (!profiles.adult || target !in profiles.children) return
        val targetName = profiles.name(target)
        // The parameter is shadowed here, so search and display use only the list without '#'
        // names.
        val all = all.filterNot { it.name.trimStart().startsWith('#') }
        val content = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 8, 24, 8) }
        content.addView(EditText(host).apply { hint = "Search channels"; setSingleLine() })
        content.addView(TextView(host).apply { text = "Checked channels are available in $targetName. Changes save immediately and affect only this profile."; setPadding(0, 8, 0, 8) })
        var filtered = all
        val adapter = object : BaseAdapter() {
            override fun getCount() = filtered.size
            override fun getItem(position: Int) = filtered[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val channel = filtered[position]
                val row = (convertView as? CheckedTextView)
                    ?: (host.layoutInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false) as CheckedTextView)
                val category = KidsStarter.choice(channel)?.categories?.mapNotNull { KidsStarter.names[it] }?.joinToString(" · ")
                row.text = if (category.isNullOrBlank()) channel.name else "${channel.name}\n$category"
                // The check mark is read from profiles each time rather than from the ListView's
                // choice state, which this list turns off.
                row.isChecked = isApproved(target, channel)
                row.isFocusable = false
                row.setTextColor(Color.WHITE)
                return row
            }
        }
        val list = ListView(host).apply { isFocusable = true; choiceMode = ListView.CHOICE_MODE_NONE }
        list.adapter = adapter; list.onItemClickListener = AdapterView.OnItemClickListener { _, itemView, position, _ -> if (!profiles.adult) return@OnItemClickListener
            // Flips the stored approval, then sets the row's check from a fresh read, so the mark
            // matches what profiles now hold.
            val channel = filtered[position]; profiles.approve(channel, !isApproved(target, channel), target); (itemView as? CheckedTextView)?.isChecked = isApproved(target, channel) }
        (content.getChildAt(0) as EditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                // The search field is child 0 of content. Each query filters from the full list,
                // ignoring case.
                val query = value?.toString().orEmpty(); filtered = all.filter { it.name.contains(query, ignoreCase = true) }; adapter.notifyDataSetChanged()
            }
            override fun afterTextChanged(value: Editable?) = Unit
        })
        // The list takes half the screen height, so a 1080-pixel-high screen gives 540 pixels.
        content.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (host.resources.displayMetrics.heightPixels * .5).toInt()))
        // Done goes back to the source menu for the same child.
        val value = AlertDialog.Builder(host).setTitle(title).setView(content).setPositiveButton("Done") { _, _ -> groups(target) }.create()
        show(value)
        list.requestFocus()
    }
}
