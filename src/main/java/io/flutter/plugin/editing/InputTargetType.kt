package io.flutter.plugin.editing

/** What text input goes to. */
enum class InputTargetType { NO_TARGET, FRAMEWORK_CLIENT, VIRTUAL_DISPLAY_PLATFORM_VIEW, PHYSICAL_DISPLAY_PLATFORM_VIEW }
