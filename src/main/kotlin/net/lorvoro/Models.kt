package net.lorvoro

import kotlinx.serialization.json.JsonObject

// Answers of the sign-in services and the book calls, kept whole as the server sends them, so a
// caller can hand any part on (the device code of startGithubAuth to pollGithubAuth).
typealias DeviceStart = JsonObject
typealias DevicePoll = JsonObject
typealias EmailStart = JsonObject
typealias BookSummary = JsonObject
typealias BookDetail = JsonObject
typealias DryResponse = JsonObject
typealias CurateStart = JsonObject
typealias CurateStatus = JsonObject
typealias CurateShow = JsonObject
typealias AuthorizeBrain = JsonObject

fun extractSharedUrl(text: String): String? {
    // Stops at whitespace, angle brackets and quotes; only the first link is kept.
    val match = Regex("""https?://[^\s<>"']+""").find(text) ?: return null
    // Trailing sentence punctuation and a closing parenthesis are stripped, e.g. "(see x.com/a)."
    // gives "x.com/a".
    return match.value.trimEnd('.', ',', ';', '!', '?', ')')
}

fun platformLabel(platform: String): String = when (platform) {
    "youtube" -> "YouTube"
    "shorts" -> "YouTube Shorts"
    "tiktok" -> "TikTok"
    "instagram" -> "Instagram"
    "facebook" -> "Facebook"
    "web" -> "קישור"
    "text" -> "טקסט"
    "file" -> "קובץ"
    else -> platform.replaceFirstChar { it.uppercase() }
}
