package backends

import android.content.Context
import time.Clock

/** What a transport backend is created with: the context and its two clocks. */
class ContextFactory(val context: Context, val wallClock: Clock, val monotonicClock: Clock)
