/*
 * Runs the application module in Ktor's test host and checks two routes: the root route answers
 * "Ktor: " followed by the greeting, and /tracking/{vehicle} WebSocket sessions get "true" for
 * each message they send. The relay test also reads and changes the shared vehicleChannels map
 * directly, so its steps must stay in this order.
 */
package com.hp.transporttracker

import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.ktor.websocket.send
import kotlinx.coroutines.delay
import kotlin.test.Test
import kotlin.test.assertEquals

class ApplicationTest {
    /**
     * Suspends until the next incoming frame arrives and casts it to text, so any non-text frame
     * fails the test.
     */
    private suspend fun WebSocketSession.next() = (incoming.receive() as Frame.Text).readText()

    @Test
    fun greets() = testApplication {
        application { module() }
        assertEquals("Ktor: ${Greeting().greet()}", client.get("/").bodyAsText())
    }

    @Test
    fun relaysToOtherClientsOfTheSameVehicleOnly() = testApplication {
        application { module() }
        val ws = createClient { install(WebSockets) }
        val first = ws.webSocketSession("/tracking/bus-1")
        first.send("first joins")
        assertEquals("true", first.next())
        val second = ws.webSocketSession("/tracking/bus-1")
        second.send("second joins")
        assertEquals("true", second.next())
        // The sender of a message only gets the acknowledgement, while the earlier bus-1 session
        // receives the text itself.
        assertEquals("second joins", first.next())
        val other = ws.webSocketSession("/tracking/bus-2")
        other.send("other vehicle")
        assertEquals("true", other.next())
        first.send("position")
        assertEquals("true", first.next())
        assertEquals("position", second.next())
        // Keeps bus-2's only entry before closing it, for later reuse.
        val closed = vehicleChannels.getValue("bus-2").single()
        other.close()
        // Polls every 10 ms until closing the last bus-2 session removes its key from the map.
        while (vehicleChannels.containsKey("bus-2")) delay(10)
        // Putting the closed entry first in bus-1's list means the next relay meets a dead peer
        // before reaching the second session.
        vehicleChannels.getValue("bus-1").add(0, closed)
        first.send("after a peer closed")
        assertEquals("true", first.next())
        assertEquals("after a peer closed", second.next())
    }
}
