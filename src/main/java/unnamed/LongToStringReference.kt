package unnamed

// Function reference to Long.toString().
object LongToStringReference : Function1<Any?, String> {
    override fun invoke(p1: Any?): String {
        // Any Number is accepted, so 3.7 prints "3"; a non-Number throws ClassCastException.
        return (p1 as Number).toLong().toString()
    }
}
