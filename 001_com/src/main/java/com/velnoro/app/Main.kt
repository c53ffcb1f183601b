package com.velnoro.app

import com.velnoro.p3.di.CommonModule
import com.velnoro.p3.di.connectivityModule
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import java.io.BufferedReader
import java.io.PrintStream
import kotlin.system.exitProcess

/** One command of the start: what a user triggers, run through the real classes of the Koin graph. */
class StartCommand(
    val name: String,
    val usage: String,
    val run: (koin: Koin, args: List<String>, out: PrintStream) -> Unit,
)

/** A missing or wrong argument: the start prints the message and the command's usage. */
class UsageException(message: String) : IllegalArgumentException(message)

/**
 * The Koin modules of the first commit that the start loads. `createEagerKoin` in `p3/di/KoinSetup.kt` takes
 * over once all of its modules compile; until then the start loads those that do.
 */
val startModules: List<Module> = listOf(
    CommonModule.commonModule("desktop", false),
    connectivityModule,
)

val startCommands: List<StartCommand> = listOf(
    StartCommand("help", "help") { _, _, out ->
        startCommands.forEach { out.println("  ${it.usage}") }
    },
)

fun main(args: Array<String>) {
    val status = runStart(args.toList(), System.`in`.bufferedReader(), System.out, System.err)
    stopKoin()
    exitProcess(status)
}

/**
 * Starts the program and runs the command named by [args], or, with none, each command read from [input]
 * (one a line) until end of input. Returns the exit status: 0, or 1 once a command failed.
 */
fun runStart(args: List<String>, input: BufferedReader, out: PrintStream, err: PrintStream): Int {
    val koin = startKoin {
        allowOverride(true)
        modules(startModules)
    }.koin
    if (args.isNotEmpty()) return runCommand(koin, args, out, err)
    var status = 0
    input.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .forEach { line -> status = maxOf(status, runCommand(koin, line.split(Regex("\\s+")), out, err)) }
    return status
}

fun runCommand(koin: Koin, words: List<String>, out: PrintStream, err: PrintStream): Int {
    val command = startCommands.firstOrNull { it.name == words.first() }
    if (command == null) {
        err.println("Unknown command: ${words.first()}")
        printUsage(err)
        return 1
    }
    return try {
        command.run(koin, words.drop(1), out)
        0
    } catch (e: UsageException) {
        err.println(e.message)
        err.println("Usage: ${command.usage}")
        1
    } catch (e: Exception) {
        err.println("${command.name} failed: ${e.message ?: e::class.simpleName}")
        1
    }
}

private fun printUsage(out: PrintStream) {
    out.println("Usage: <command> [args…]; commands:")
    startCommands.forEach { out.println("  ${it.usage}") }
}
