/*
 * Part of the server stand-in (StubServer.kt): the AxxonNext server's own figures, counted from what it has served
 * since it started: Statistics/webserver (its clock, uptime, requests, MJPEG bytes and open streams) and
 * Statistics/hardware (a host's network use of a 1 Gbit/s link and this process's CPU use, in percent).
 */
package stubs.server

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingNode
import io.ktor.util.AttributeKey
import java.lang.management.ManagementFactory
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class Counters {
    val started = System.currentTimeMillis()
    val requests = AtomicLong()
    val bytesOut = AtomicLong()
    val streams = AtomicInteger()
}

private val countersKey = AttributeKey<Counters>("counters")

val ApplicationCall.counters: Counters get() = application.attributes.computeIfAbsent(countersKey) { Counters() }

fun Route.statistics(s: StubServer, hosts: List<String>, time: (Long) -> String) {
    (this as RoutingNode).intercept(ApplicationCallPipeline.Monitoring) { call.counters.requests.incrementAndGet() }
    fun ApplicationCall.seconds() = maxOf(1L, (System.currentTimeMillis() - counters.started) / 1000)
    authed(s, HttpMethod.Get, "Statistics/webserver") {
        val c = call.counters
        val seconds = call.seconds()
        json(mapOf("time" to time(s.state.clock()), "uptime" to seconds, "bytesOut" to c.bytesOut.get(),
            "bytesOutPerSecond" to c.bytesOut.get() / seconds, "streams" to c.streams.get(), "requests" to c.requests.get(),
            "requestsPerSecond" to Math.round(c.requests.get() * 10.0 / seconds) / 10.0))
    }
    authed(s, HttpMethod.Get, "Statistics/hardware") {
        val host = query("host")
        if (host !in hosts) return@authed json(null, HttpStatusCode.NotFound)
        val bitsPerSecond = call.counters.bytesOut.get() * 8.0 / call.seconds()
        val cpu = (ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean)?.processCpuLoad ?: 0.0
        json(mapOf("name" to host, "netMaxUsage" to String.format(Locale.US, "%.2f", bitsPerSecond / 1e7),
            "totalCPU" to String.format(Locale.US, "%.2f", maxOf(cpu, 0.0) * 100)))
    }
}
