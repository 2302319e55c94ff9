package cursor

/** The host view, in its role of showing the pointer icon. */
typealias CursorView = host.ViewHost
