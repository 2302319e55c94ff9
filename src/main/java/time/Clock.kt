package time

/** A clock by its kind: 25 the wall clock, 24 the monotonic one. */
class Clock(val kind: Int)
