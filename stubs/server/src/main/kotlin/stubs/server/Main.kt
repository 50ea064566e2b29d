/* Starts the server stand-in (StubServer.kt) alone: the AxxonNext personality on the port given (default 8080), the
 * Intellect one on the next port and the cloud service on the one after. */
package stubs.server

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8080
    val server = StubServer(wantedPort = port).start()
    println("AxxonNext stand-in on ${server.url} (users and cameras: ${dataFile("axxonnext.json")})")
    val intellect = intellectServer(port + 1).start()
    println("Intellect stand-in on ${intellect.url} (users and objects: ${dataFile("intellect.json")})")
    val cloud = cloudServer(CloudState(mapOf("AxxonNext" to server.url, "Intellect" to intellect.url)), port + 2).start()
    println("Cloud stand-in on ${cloud.url} (accounts: ${dataFile("cloud.json")}; one-time passwords are printed here)")
    Thread.currentThread().join()
}
