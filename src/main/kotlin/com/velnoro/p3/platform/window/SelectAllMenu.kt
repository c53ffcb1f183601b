/*
 * Adds a temporary Edit menu with a Select All item to the macOS application's main menu while a
 * block runs, then removes it. SelectAllMenu drives installation and removal through MenuBridge.
 * ObjcBridge implements it by calling the Objective-C runtime through JNA, resolving classes and
 * selectors by name and sending messages with objc_msgSend. Install failures are logged and the
 * block still runs; removal failures are swallowed.
 */
package com.velnoro.p3.platform.window

import com.sun.jna.Function
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.window.SelectAllMenu.MenuBridge

private object ObjcBridge : MenuBridge {
    /**
     * Each runtime symbol is resolved lazily, so the objc library loads only when the bridge is
     * first used.
     */
    private val library: Lazy<NativeLibrary> = lazy { NativeLibrary.getInstance("objc") }
    private val getLibrary: NativeLibrary
        get() = library.value

    private val msgSend: Lazy<Function> = lazy { getLibrary.getFunction("objc_msgSend") }
    private val msgSendFn: Function
        get() = msgSend.value

    private val getClass: Lazy<Function> = lazy { getLibrary.getFunction("objc_getClass") }
    private val getClassFn: Function
        get() = getClass.value

    private val registerName: Lazy<Function> = lazy { getLibrary.getFunction("sel_registerName") }
    private val registerNameFn: Function
        get() = registerName.value

    override fun getMainMenu(): Pointer? {
        val application = send(getClassRef("NSApplication"), "sharedApplication")
        return send(application, "mainMenu")
    }

    override fun createEditMenu(): Pointer? {
        // Objects follow the alloc-then-init pattern. The Edit submenu holds one Select All item
        // that sends selectAll: with key equivalent "a".
        val menu = send(send(getClassRef("NSMenu"), "alloc"), "initWithTitle:", nsString("Edit"))
        val selectAll = send(
            send(getClassRef("NSMenuItem"), "alloc"),
            "initWithTitle:action:keyEquivalent:",
            nsString("Select All"),
            selectorFor("selectAll:"),
            nsString("a")
        )
        send(menu, "addItem:", selectAll)

        // The top-level item has no action and an empty key equivalent; it exists only to carry
        // the submenu.
        val item = send(
            send(getClassRef("NSMenuItem"), "alloc"),
            "initWithTitle:action:keyEquivalent:",
            nsString("Edit"),
            Pointer.NULL,
            nsString("")
        )

        if (item == null) return null
        send(item, "setSubmenu:", menu)
        return item
    }

    override fun performOnMainThread(
        target: Pointer,
        selector: String,
        arg: Pointer,
        waitUntilDone: Boolean,
    ) {
        send(
            target,
            "performSelectorOnMainThread:withObject:waitUntilDone:",
            selectorFor(selector),
            arg,
            waitUntilDone
        )
    }

    private fun getClassRef(className: String): Pointer? =
        getClassFn.invoke(Pointer::class.java, arrayOf(className)) as Pointer?

    private fun selectorFor(name: String): Pointer? =
        registerNameFn.invoke(Pointer::class.java, arrayOf(name)) as Pointer?

    private fun nsString(value: String): Pointer? {
        val nsStringClass = getClassRef("NSString")
        return send(nsStringClass, "stringWithUTF8String:", value)
    }

    /**
     * Every message goes through objc_msgSend with the receiver, a selector registered by name,
     * and then the extra arguments. The result is read as a pointer.
     */
    private fun send(receiver: Pointer?, selector: String, vararg args: Any?): Pointer? {
        val invokeArgs = arrayOf<Any?>(receiver, selectorFor(selector), *args)
        return msgSendFn.invoke(Pointer::class.java, invokeArgs) as Pointer?
    }
}

object SelectAllMenu {
    interface MenuBridge {
        fun getMainMenu(): Pointer?
        fun createEditMenu(): Pointer?
        fun performOnMainThread(
            target: Pointer,
            selector: String,
            arg: Pointer,
            waitUntilDone: Boolean
        )
    }

    fun <T> withSelectAll(block: () -> T): T =
        withSelectAll(ObjcBridge, block)

    /**
     * This overload takes the bridge as a parameter, so any MenuBridge can stand in for
     * ObjcBridge.
     */
    fun <T> withSelectAll(bridge: MenuBridge, block: () -> T): T {
        val installed = runCatching {
            // A null main menu or null edit item stops installation without an error. This leaves
            // installed null, so nothing is removed afterwards.
            val mainMenu = bridge.getMainMenu() ?: return@runCatching null
            val editMenu = bridge.createEditMenu() ?: return@runCatching null
            // addItem: is dispatched to the main thread without waiting, so the item may appear
            // only after block has started.
            bridge.performOnMainThread(mainMenu, "addItem:", editMenu, waitUntilDone = false)
            Pair(mainMenu, editMenu)
        }.onFailure { error ->
            Logger2.get().warn("MacSelectAllMenu") { describeFailure(error) }
        }.getOrNull()

        return try {
            block()
        } finally {
            // Removal runs even when block throws, but only for an installed pair. Any exception
            // it raises is discarded, so block's own result or exception is what the caller sees.
            installed?.let { (menu, item) ->
                runCatching {
                    bridge.performOnMainThread(menu, "removeItem:", item, waitUntilDone = false)
                }
            }
        }
    }

    private fun describeFailure(error: Throwable): String =
        "Select All not installed: ${error.message}"

}
