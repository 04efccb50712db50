/*
 * Request body variants are no body, key-value form fields, or one named multipart file; toString
 * hides the contents of the last two.
 */
package dev.obnofen.data.baidu

interface BaiduRequestBody {
    data object Empty : BaiduRequestBody
    class Form(val fields: Map<String, String>) : BaiduRequestBody {
        override fun toString(): String = "Form([REDACTED])"
    }
    class Multipart(val fieldName: String, val filename: String, val bytes: ByteArray) : BaiduRequestBody {
        override fun toString(): String = "Multipart([REDACTED])"
    }
}
