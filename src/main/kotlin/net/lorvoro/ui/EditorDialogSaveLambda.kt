/*
 * Saves the editor's fields as an ItemRequest: it updates the edited item, else updates the
 * pending item from an earlier save, else creates a new one, and records the result's id as
 * pending. Shared attachments follow, with the first on the saved item and each later one on its
 * own new item. It then closes the editor, clears incoming content, posts a notice and refreshes.
 */
package net.lorvoro.ui

import androidx.compose.runtime.MutableState
import net.lorvoro.Item
import net.lorvoro.ItemRequest
import net.lorvoro.SharedContent
import net.lorvoro.extractSharedUrl

internal class EditorDialogSaveLambda(
    private val old: Item?,
    private val state: NookState,
    private val titleState: MutableState<String>,
    private val contentState: MutableState<String>,
    private val notesState: MutableState<String>,
    private val tagsState: MutableState<String>,
    private val collectionState: MutableState<String>,
    private val pendingIdState: MutableState<String>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // A URL found in the content wins; otherwise the edited item's URL is kept, and a new item
        // gets null.
        val url = extractSharedUrl(editorContent(contentState)) ?: old?.url
        // Tags text " a, ,b " becomes ["a", "b"] after splitting on commas, trimming and dropping
        // blanks.
        val request =
            ItemRequest(
                    title = editorTitle(titleState),
                    content = editorContent(contentState),
                    notes = editorNotes(notesState),
                    url = url,
                    tags = editorTags(tagsState).split(',').map { tag -> tag.trim() }.filter { tag -> tag.isNotBlank() },
                    collection_id = editorCollection(collectionState),
                    favorite = old?.favorite ?: false,
                    archived = old?.archived ?: false
                )
        val saved = when {
            old != null -> state.api.update(old.id, request)
            editorPendingId(pendingIdState) != null ->
                state.api.update(editorPendingId(pendingIdState)!!, request)

            else -> state.api.save(request)
        }
        setEditorPendingId(pendingIdState, saved.id)
        state.incoming.attachments.forEachIndexed { index, attachment ->
            val target = if (index == 0) {
                saved
            } else {
                // Each new item copies the request's notes, tags, collection and flags, but has
                // empty content and no URL.
                state.api.save(
                    request.copy(
                        title = attachment.name,
                        content = "",
                        url = null
                    )
                )
            }
            state.api.attach(target.id, attachment)
        }
        state.editor = false
        state.incoming = SharedContent()
        state.notice = "נשמר. מחכה לכם בספרייה."
        state.refresh()
    }
}
