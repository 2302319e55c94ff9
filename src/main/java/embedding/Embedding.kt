package embedding

import io.flutter.plugin.editing.InputTargetType

/** The host view, in its role of giving the context. */
typealias HostView = host.ViewHost

/** Cursor names to system pointer types. */
class CursorTable(capacity: Int) : HashMap<Any?, Any?>(capacity)

/** What text input goes to: the framework's client or a platform view, by id. */
class InputTarget(val id: Int, val type: InputTargetType)
