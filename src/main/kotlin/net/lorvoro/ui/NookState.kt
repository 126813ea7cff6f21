package net.lorvoro.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.lorvoro.Collection
import net.lorvoro.Item
import net.lorvoro.NookApi
import net.lorvoro.NookException
import net.lorvoro.SharedContent
import net.lorvoro.Stats
import net.lorvoro.User

class NookState(
    val platform: Platform,
    val scope: CoroutineScope
) {
    /**
     * The server comes from the saved value, falling back to the platform default when that value
     * is blank.
     */
    val api = NookApi(platform.loadServer().ifBlank { platform.defaultServer })
    var user by mutableStateOf<User?>(null)
    var booting by mutableStateOf(true)
    var busy by mutableStateOf(false)
    var error by mutableStateOf("")
    var notice by mutableStateOf("")
    var items by mutableStateOf<List<Item>>(emptyList())
    var collections by mutableStateOf<List<Collection>>(emptyList())
    var stats by mutableStateOf(Stats())
    var query by mutableStateOf("")
    var section by mutableStateOf("all")
    var selectedCollection by mutableStateOf("")
    var selectedPlatform by mutableStateOf("")
    var selectedTag by mutableStateOf("")
    var total by mutableStateOf(0)
    var elapsedMs by mutableStateOf(0.0)
    var semantic by mutableStateOf(false)
    var editor by mutableStateOf(false)
    var editing by mutableStateOf<Item?>(null)
    var incoming by mutableStateOf(SharedContent())
    /**
     * Each search takes the next number from this counter, and only the result of the most
     * recently started search is applied.
     */
    private var requestVersion = 0

    /**
     * Launches the block in the given scope with busy set and the previous error cleared. Any
     * non-cancellation failure becomes the error text: the exception's message for NookException,
     * a fixed message otherwise. The finally step clears busy and booting after success or
     * failure, so the first perform ends the boot phase.
     */
    fun perform(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            error = ""
            try {
                block()
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops normally instead of showing an
                // error.
                if (e is CancellationException) throw e
                error = when (e) {
                    is NookException -> e.message
                    else -> "\u05dc\u05d0 \u05d4\u05e6\u05dc\u05d7\u05e0\u05d5 \u05dc\u05d4\u05ea\u05d7\u05d1\u05e8 \u05dc\u05e9\u05e8\u05ea. \u05d1\u05d3\u05e7\u05d5 \u05d0\u05ea \u05db\u05ea\u05d5\u05d1\u05ea \u05d4\u05e9\u05e8\u05ea \u05d5\u05d0\u05ea \u05d4\u05d7\u05d9\u05d1\u05d5\u05e8."
                }
                // A 401 while signed in drops the session locally and forgets the stored token
                // without contacting the server. During login the user is still null, so a 401
                // there only shows the message.
                if (e is NookException && e.status == 401 && user != null) {
                    user = null
                    items = emptyList()
                    collections = emptyList()
                    stats = Stats()
                    api.token = ""
                    platform.saveToken("")
                }
            } finally {
                busy = false
                booting = false
            }
        }
    }

    /**
     * Without a stored token, booting ends at once. Otherwise booting stays true until the perform
     * below finishes.
     */
    fun start() {
        val token = platform.loadToken()
        if (token.isBlank()) {
            booting = false
            return
        }
        api.token = token
        perform {
            user = api.me()
            refresh()
        }
    }

    /**
     * Does nothing while signed out. Collections and stats load one after the other, then the item
     * list reloads with the current filters.
     */
    suspend fun refresh() {
        if (user == null) return
        collections = api.collections()
        stats = api.stats()
        search()
    }

    /**
     * The section becomes the favorites and archive flags. With more, the offset is the current
     * item count and results are appended. For example, 20 loaded items give offset 20 and a list
     * of up to 20 plus the page. Without more, the offset is 0 and the list is replaced.
     */
    suspend fun search(more: Boolean = false) {
        val version = ++requestVersion
        val result = api.search(
            query,
            selectedCollection,
            selectedPlatform,
            section == "favorites",
            section == "archive",
            selectedTag,
            if (more) items.size else 0
        )
        // A newer search was started meanwhile; its result wins.
        if (version != requestVersion) return
        items = if (more) items + result.items else result.items
        total = result.total
        semantic = result.semantic
        elapsedMs = result.elapsed_ms
    }

    /**
     * Changing section resets the platform and tag filters but keeps the query.
     */
    fun navigate(value: String, collection: String = "") {
        section = value
        selectedCollection = collection
        selectedPlatform = ""
        selectedTag = ""
        perform { search() }
    }

    /**
     * A null editing value marks the editor as creating new content rather than changing an item.
     */
    fun capture(content: SharedContent = SharedContent()) {
        incoming = content
        editing = null
        editor = true
    }

    /**
     * Clears any shared content so it does not mix into the edited item.
     */
    fun edit(item: Item) {
        incoming = SharedContent()
        editing = item
        editor = true
    }

    fun login(email: String, password: String, name: String, register: Boolean, server: String) {
        val clean = server.trim().trimEnd('/')
        // Requires an http or https scheme, a host without whitespace, slash or @, an optional
        // numeric port and an optional path. A mismatch is reported directly without perform, so
        // busy is untouched.
        if (!Regex("""https?://[^\s/@]+(?::[0-9]+)?(?:/[^\s]*)?""").matches(clean)) {
            error = "\u05d9\u05e9 \u05dc\u05d4\u05d6\u05d9\u05df \u05db\u05ea\u05d5\u05d1\u05ea \u05e9\u05e8\u05ea \u05ea\u05e7\u05d9\u05e0\u05d4"
            return
        }
        api.serverUrl = clean
        perform {
            val auth = if (register) api.register(email.trim(), password, name.trim()) else api.login(email.trim(), password)
            api.token = auth.token
            // The token and server are stored only after authentication returned.
            platform.saveToken(auth.token)
            platform.saveServer(clean)
            user = auth.user
            refresh()
        }
    }

    /**
     * Local state is cleared only after the server logout returns. If that call throws, perform
     * records the error and the user stays signed in.
     */
    fun logout() {
        perform {
            api.logout()
            platform.saveToken("")
            user = null
            items = emptyList()
            collections = emptyList()
            stats = Stats()
            editor = false
            editing = null
            query = ""
            section = "all"
        }
    }
}

// The editor's fields, each held in its own MutableState by the screen.
internal fun editorTitle(state: MutableState<String>) = state.value

internal fun editorContent(state: MutableState<String>) = state.value

internal fun editorNotes(state: MutableState<String>) = state.value

internal fun editorTags(state: MutableState<String>) = state.value

/** The chosen collection's id, or null for none. */
internal fun editorCollection(state: MutableState<String>): String? = state.value.ifBlank { null }

/** The id of the item that this editor already saved, or null until a save succeeded. */
internal fun editorPendingId(state: MutableState<String>): String? = state.value.ifBlank { null }

/**
 * A blank id reads back as null through editorPendingId.
 */
internal fun setEditorPendingId(state: MutableState<String>, id: String) {
    state.value = id
}

internal fun setConfirmDelete(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
