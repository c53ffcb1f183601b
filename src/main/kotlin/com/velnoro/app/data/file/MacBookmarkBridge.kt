package com.velnoro.app.data.file

import com.sun.jna.Memory
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import java.io.File

/**
 * Creates and resolves macOS security-scoped bookmarks using NSURL via JNA.
 *
 * Each public call runs inside an NSAutoreleasePool that is drained afterwards.
 */
class MacBookmarkBridge {

    // Resolved lazily so "objc" is only loaded on first use.
    private val objc by lazy { NativeLibrary.getInstance("objc") }
    private val objcMsgSend by lazy { objc.getFunction("objc_msgSend") }
    private val objcGetClass by lazy { objc.getFunction("objc_getClass") }
    private val selectorForName by lazy { objc.getFunction("sel_registerName") }

    private fun <T> withAutoreleasePool(block: () -> T): T {
        // Objects autoreleased inside the block are freed at drain. Results must be copied into
        // Kotlin values before returning.
        val pool = send(send(getClass("NSAutoreleasePool"), "alloc"), "init")
        return try {
            block()
        } finally {
            pool?.let { send(it, "drain") }
        }
    }

    /**
     * Create a security-scoped bookmark for the given file path.
     * Returns serialized bookmark data, or null on failure.
     */
    fun createBookmark(path: String): ByteArray? = withAutoreleasePool {
        // Anything that is not a regular file, including a missing path, is treated as a
        // directory.
        val isDir = !File(path).isFile

        // NSURL *url = [NSURL fileURLWithPath:path isDirectory:isDir]
        val nsUrlClass = getClass("NSURL")
        // Option 2048 (1 << 11) requests a security-scoped bookmark.
        val url = send(nsUrlClass, "fileURLWithPath:isDirectory:", toNSString(path), isDir) ?: return@withAutoreleasePool null

        // NSUInteger options = NSURLBookmarkCreationWithSecurityScope (1 << 11 = 2048)
        val options = 2048L

        // NSData *bookmark = [url bookmarkDataWithOptions:opts
        //   includingResourceValuesForKeys:nil
        //   relativeToURL:nil
        //   error:nil]
        val bookmark = send(url, "bookmarkDataWithOptions:includingResourceValuesForKeys:relativeToURL:error:",
            options,
            Pointer.NULL, // nil for includingResourceValuesForKeys
            Pointer.NULL, // nil for relativeToURL
            Pointer.NULL, // nil for error
        ) ?: return@withAutoreleasePool null

        // Extract bytes from NSData
        val length = objcMsgSend.invoke(
            Long::class.javaPrimitiveType, arrayOf(bookmark, selector("length"))
        ) as Long

        val dataPtr = send(bookmark, "bytes") ?: return@withAutoreleasePool null
        // Bytes are copied out while the NSData is still alive, before the pool drains.
        dataPtr.getByteArray(0, length.toInt())
    }

    /**
     * Resolve a previously saved bookmark back to a file path.
     * Calls startAccessingSecurityScopedResource() to establish sandbox access.
     */
    fun resolveBookmark(data: ByteArray): ResolvedBookmark? = withAutoreleasePool {
        // NSData *nsData = [NSData dataWithBytes:data length:len]
        val nsDataClass = getClass("NSData")
        // dataWithBytes copies the buffer, so the Kotlin array need not outlive this call.
        val nsData = send(nsDataClass, "dataWithBytes:length:",
            data, data.size.toLong()
        ) ?: return@withAutoreleasePool null

        // BOOL isStale
        val staleRef = Memory(8)
        // JNA Memory starts uninitialized. Zeroing means isStale reads false unless NSURL sets it.
        // Only the first byte, a BOOL, is read.
        staleRef.clear()

        // NSURL *url = [NSURL URLByResolvingBookmarkData:nsData
        //   options:(1 << 10) | (1 << 9) | (1 << 8) = 1792
        //   relativeToURL:nil
        //   bookmarkDataIsStale:staleRef
        //   error:nil]
        val nsUrlClass = getClass("NSURL")
        val url = send(nsUrlClass, "URLByResolvingBookmarkData:options:relativeToURL:bookmarkDataIsStale:error:",
            nsData,
            1792L,
            Pointer.NULL,  // nil
            staleRef,
            Pointer.NULL,  // nil
        ) ?: return@withAutoreleasePool null

        // Start security-scoped access (must happen before path extraction)
        val started = objcMsgSend.invoke(
            Byte::class.javaPrimitiveType, arrayOf(url, selector("startAccessingSecurityScopedResource"))
        ) as Byte
        // Zero means access was not granted; no path is returned for a resource that cannot be
        // opened.
        if (started == 0.toByte()) return@withAutoreleasePool null

        // Extract path string: [[url path] UTF8String]
        val pathStr = send(url, "path")
        // Messaging a null pathStr yields null, which the next check turns into a null result.
        val cString = send(pathStr, "UTF8String")
            ?: return@withAutoreleasePool null
        // Copies into a Kotlin String before the pool drain frees the C string.
        val path = cString.getString(0, "UTF-8") ?: return@withAutoreleasePool null

        // A stale bookmark still resolves; it is only flagged.
        val isStale = staleRef.getByte(0) != 0.toByte()
        ResolvedBookmark(path, isStale)
    }

    private fun getClass(name: String): Pointer? =
        objcGetClass.invoke(Pointer::class.java, arrayOf(name)) as Pointer?

    private fun selector(name: String): Pointer? =
        selectorForName.invoke(Pointer::class.java, arrayOf(name)) as Pointer?

    private fun send(receiver: Pointer?, sel: String, vararg args: Any?): Pointer? {
        val selector = selector(sel)
        // objc_msgSend takes receiver and selector as its first two arguments.
        val allArgs: Array<Any?> = arrayOf(receiver, selector, *args)
        return objcMsgSend.invoke(Pointer::class.java, allArgs) as Pointer?
    }

    private fun toNSString(str: String): Pointer? {
        val nsStringClass = getClass("NSString")
        // stringWithUTF8String reads up to a NUL byte, so the terminator is appended explicitly.
        return send(nsStringClass, "stringWithUTF8String:", (str + "\u0000").toByteArray(Charsets.UTF_8))
    }

    private companion object
}
