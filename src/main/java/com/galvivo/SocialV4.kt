package com.galvivo

/** Public types of Social v4 (the calls are on `com.galvivo.socialv4.SocialV4Impl`). */
object SocialV4 {
    /** The social providers: each one's adapter registers itself under its type. */
    enum class ProviderType { HIVE }

    /** How the community page is shown: over the whole screen, or in a frame. */
    enum class ViewType { FullScreen, Frame }
}
