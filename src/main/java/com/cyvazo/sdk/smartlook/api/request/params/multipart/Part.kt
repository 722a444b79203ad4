package com.cyvazo.sdk.smartlook.api.request.params.multipart

import java.io.File

/**
 * One part of a multipart/form-data body.
 */
sealed class Part(val name: String)

class StringPart(name: String, val value: String) : Part(name)

class FilePart(name: String, val file: File) : Part(name)
