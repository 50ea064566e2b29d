/* Starts the server stand-in (StubServer.kt) alone: the AxxonNext personality on the port given (default 8080). */
package stubs.server

fun main(args: Array<String>) {
    val server = StubServer(wantedPort = args.firstOrNull()?.toInt() ?: 8080).start()
    println("AxxonNext stand-in on ${server.url} (users and cameras: ${dataFile("axxonnext.json")})")
    Thread.currentThread().join()
}
