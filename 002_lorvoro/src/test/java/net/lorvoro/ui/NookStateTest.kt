package net.lorvoro.ui

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class NookStateTest {
    @Test
    fun loginRefusesABadServerAddressWithoutARequest() {
        val platform = DesktopPlatform {}
        platform.saveServer("http://127.0.0.1:9")
        lateinit var state: NookState
        // runBlocking waits for whatever login launched: a request would end in the connection error.
        runBlocking {
            state = NookState(platform, this)
            state.login("a@b.c", "secret", "", false, "server without scheme")
        }
        assertEquals("\u05d9\u05e9 \u05dc\u05d4\u05d6\u05d9\u05df \u05db\u05ea\u05d5\u05d1\u05ea \u05e9\u05e8\u05ea \u05ea\u05e7\u05d9\u05e0\u05d4", state.error)
        assertEquals("http://127.0.0.1:9", state.api.serverUrl)
    }
}
