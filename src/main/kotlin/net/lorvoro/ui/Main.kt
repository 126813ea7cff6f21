package net.lorvoro.ui

import androidx.compose.ui.window.application
import kotlinx.coroutines.runBlocking
import net.lorvoro.Health
import net.lorvoro.NookApi

fun main(args: Array<String>) {
    // Headless check that prints and returns without starting the UI. check throws unless status
    // is ok, semantic search is ready and the device is cpu, so the run fails.
    if ("--verify-server" in args) {
        runBlocking {
            val api = NookApi(DesktopPlatform {}.loadServer().ifBlank { "https://server.example" })
            try {
                val health: Health = api.health()
                check(health.status == "ok" && health.semantic_ready && health.device == "cpu")
                println("Nook packaged API verified: cpu ready")
            } finally {
                api.close()
            }
        }
        return
    }
    application(content = `ComposableSingletons$MainKt`.`lambda$-168676281`)
}
