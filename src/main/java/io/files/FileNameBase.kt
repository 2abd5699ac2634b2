package io.files

/** Base of the file helpers in this package. */
internal abstract class FileNameBase
