package net.lorvoro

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
