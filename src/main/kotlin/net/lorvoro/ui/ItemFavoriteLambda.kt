/*
 * Flips the item's favorite flag through the API and then refreshes state, leaving the editor flag
 * untouched.
 */
package net.lorvoro.ui

import net.lorvoro.Item

internal class ItemFavoriteLambda(
    private val state: NookState,
    private val item: Item
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        state.api.update(item.id, item.draft().copy(favorite = !item.favorite))
        state.refresh()
    }
}
