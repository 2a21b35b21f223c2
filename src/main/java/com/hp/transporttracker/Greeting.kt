/*
 * Builds a greeting string that includes the running JVM's java.version property.
 */
package com.hp.transporttracker

class Greeting {
    fun greet(): String = "Hello, Java ${System.getProperty("java.version")}!"
}
