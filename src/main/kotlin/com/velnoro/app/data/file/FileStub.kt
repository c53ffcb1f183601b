/*
 * Declares an empty class with no members or behavior.
 */
package com.velnoro.app.data.file

class FileStub
