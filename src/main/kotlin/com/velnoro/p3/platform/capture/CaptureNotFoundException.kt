/*
 * Exception whose message reports a 404 search-claim for one post and content hash.
 */
package com.velnoro.p3.platform.capture

class CaptureNotFoundException(private val postId: String, private val contentHashHex: String) :
    IllegalStateException("capture search-claim returned 404 for $postId/$contentHashHex")
