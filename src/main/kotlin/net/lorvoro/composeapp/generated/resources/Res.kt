/*
 * Groups resource accessors by kind under one object and maps relative paths to byte reads and
 * URIs inside this module's resource folder.
 */
package net.lorvoro.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {
    public object drawable

    public object string

    public object array

    public object plurals

    public object font

    /**
     * Both functions add the same fixed prefix, so the path is appended as given after its
     * trailing slash.
     */
    public suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/net.lorvoro.composeapp.generated.resources/" + path)

    public fun getUri(path: String): String =
        getResourceUri("composeResources/net.lorvoro.composeapp.generated.resources/" + path)
}
