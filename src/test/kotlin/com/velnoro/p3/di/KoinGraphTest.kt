/*
 * Starts the full Koin graph through startKoinWithChecks with the start's extras and asks it once
 * for every registered definition. The graph is stopped after each test.
 */
package com.velnoro.p3.di

import com.velnoro.app.startExtras
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import com.velnoro.testing.stopGraph
import kotlin.test.assertEquals

/** The start's whole graph: every definition of p3/di and the start's extras can be created. */
class KoinGraphTest {
    @AfterEach
    fun stop() {
        stopGraph()
    }

    @Test
    fun `every definition of the start's graph resolves`() {
        val koin = startKoinWithChecks(*startExtras.toTypedArray()).koin
        // Each failing definition is reported with its type, its qualifier and the deepest cause
        // in its exception chain. The joined text is empty only when every definition resolved.
        val failures = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct().mapNotNull { definition ->
            runCatching { koin.get<Any>(definition.primaryType, definition.qualifier) }.exceptionOrNull()?.let { error ->
                val root = generateSequence(error) { it.cause }.last()
                "${definition.primaryType.qualifiedName}${definition.qualifier?.let { " ($it)" } ?: ""}: ${root::class.simpleName}: ${root.message}"
            }
        }
        assertEquals("", failures.joinToString("\n"))
    }
}
