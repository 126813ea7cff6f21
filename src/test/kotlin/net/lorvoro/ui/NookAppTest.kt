package net.lorvoro.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.util.UUID
import kotlinx.coroutines.runBlocking
import net.lorvoro.ItemRequest
import net.lorvoro.NookApi
import net.lorvoro.stub.NookStub
import org.junit.After
import org.junit.Rule
import org.junit.Test

class NookAppTest {
    @get:Rule
    val compose = createComposeRule()

    private val stub = NookStub()

    @After
    fun stop() = stub.stop()

    @Test
    fun signInThroughTheFormShowsTheSavedItems() {
        // Port 0 makes the stub pick a free port; the returned address is used both for the setup
        // calls and by the app.
        val server = stub.start(0)
        val email = "${UUID.randomUUID()}@nook.test"
        runBlocking {
            val api = NookApi(server)
            api.token = api.register(email, "secret", "Dana").token
            api.save(ItemRequest(title = "Bread recipe"))
        }
        val platform = DesktopPlatform {}
        // The form below gets no server address, so the stub's address is put on the platform
        // before the content is set.
        platform.saveServer(server)
        compose.setContent { NookApp(platform) }
        compose.onNodeWithText("אימייל").performTextInput(email)
        compose.onNodeWithText("סיסמה").performTextInput("secret")
        compose.onNodeWithText("כניסה").performClick()
        // Sign-in and loading finish asynchronously, so this polls for up to 10 s for the saved
        // title.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Bread recipe").fetchSemanticsNodes().isNotEmpty() }
    }
}
