/*
 * Runs a Ktor server that relays text messages between WebSocket clients sharing a vehicle id.
 * Each connection adds its session to the shared vehicleChannels map and forwards every text frame
 * to the other sessions of that id. It answers the sender with "true" and removes its session when
 * the connection ends.
 */
package com.hp.transporttracker

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.ensureActive
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Shared by all connections. Values are CopyOnWriteArrayList, so forwarding can iterate while
 * other sessions join or leave.
 */
val vehicleChannels = ConcurrentHashMap<String, MutableList<WebSocketSession>>()


fun main() {
    // Listens on every interface at port 8080; wait = true blocks main until the server stops.
    embeddedServer(Netty, port = 8080, host = "0.0.0.0", module = Application::module)
        .start(wait = true)
}

fun Application.module() {
    install(WebSockets)

    routing {
        get("/") {
            println("data")
            call.respondText("Ktor: ${Greeting().greet()}")

        }
        webSocket("/tracking/{vehicleId}") {
            val vehicleId = call.parameters["vehicleId"] ?: return@webSocket close(
                CloseReason(
                    CloseReason.Codes.CANNOT_ACCEPT,
                    "Vehicle ID missing"
                )
            )
            // compute runs atomically per key, so two clients joining the same id at once end up
            // in one list. The lambda never returns null, which makes the !! hold.
            val clients = vehicleChannels.compute(vehicleId) { _, list ->
                (list ?: CopyOnWriteArrayList()).also { clients ->
                    if (!clients.contains(this)) {
                        clients.add(this)
                    }
                }
            }!!
            try {
                println("Current number of connections for vehicleId $vehicleId: ${clients.size}")
                for (frame in incoming) {
                    if (frame is Frame.Text) {
                        val receivedText = frame.readText()
                        println(receivedText)
                        // Forward the frame to other clients of this vehicle; acknowledge the sender
                        clients.forEach { client ->
                            if (client != this) {
                                try {
                                    client.send(frame)
                                } catch (e: Exception) {
                                    // Rethrows only when this session's own coroutine is no longer
                                    // active; otherwise the peer's send error is dropped.
                                    ensureActive() // a closed peer is skipped, not the sender
                                }
                            } else {
                                client.send(Frame.Text("true"))
                            }
                        }
                    }
                }
            } finally {
                // Runs on normal close and on errors alike, so a dropped session is not left in
                // the list.
                clients.remove(this)
                if (clients.isEmpty()) {
                    // The two-argument remove compares by list equality, so the entry goes only if
                    // its list is still empty at that instant.
                    vehicleChannels.remove(vehicleId, emptyList<WebSocketSession>()) // unless a client joined meanwhile
                }
            }
        }
    }
}
