/*
 * Pins down the strict JSON parser, the bounded stream reader, how BaiduPathPolicy maps and checks
 * application paths and hosts, and the block digest rule of BaiduUploadPlan. Each rejected input
 * is expected to raise a BaiduProviderException with a specific code, checked through
 * expectFailure. The paths field uses approvedPolicy, so its root is the application directory set
 * there.
 */
package dev.obnofen.data.baidu

import org.junit.Assert.assertEquals
import org.junit.Test

class BaiduJsonAndPathPolicyTest {
    private val paths = BaiduPathPolicy(approvedPolicy())

    @Test
    fun parseJsonAcceptsOneStrictObjectOnly() {
        // Nested objects and arrays parse, and number reads the top-level integer n.
        assertEquals(5L, parseJson("""{"a":{"b":[1,2]},"n":5}""".toByteArray()).number("n"))
        // These are refused in turn: a duplicate key, a top-level array, trailing content, an
        // unquoted key, a single-quoted string, empty input, and nesting 41 levels deep.
        val refused = listOf(
            """{"a":1,"a":2}""",
            """[1]""",
            """{"a":1} {"b":2}""",
            """{a:1}""",
            """{"a":'x'}""",
            "",
            "{\"a\":" + "[".repeat(40) + "]".repeat(40) + "}",
        )
        refused.forEach { text -> expectFailure(BaiduFailureCode.MALFORMED_RESPONSE) { parseJson(text.toByteArray()) } }
        // The key holds byte 0xC3 alone, a UTF-8 lead byte with no continuation byte, so the input
        // is not valid UTF-8.
        expectFailure(BaiduFailureCode.MALFORMED_RESPONSE) { parseJson(byteArrayOf('{'.code.toByte(), '"'.code.toByte(), 0xC3.toByte(), '"'.code.toByte(), ':'.code.toByte(), '1'.code.toByte(), '}'.code.toByte())) }
    }

    @Test
    fun numbersAndTextsKeepTheirExactType() {
        // number accepts only an integer token that fits a Long. 1.0, 1e3, 2^63, a quoted 7 and an
        // absent key all fail, while -9 passes and text refuses it.
        val json = parseJson("""{"f":1.0,"e":1e3,"big":9223372036854775808,"s":"7","n":-9}""".toByteArray())
        listOf("f", "e", "big", "s", "missing").forEach { key ->
            expectFailure(BaiduFailureCode.MALFORMED_RESPONSE) { json.number(key) }
        }
        expectFailure(BaiduFailureCode.MALFORMED_RESPONSE) { json.text("n") }
        assertEquals(-9L, json.number("n"))
        // Eleven bytes under a limit of ten must fail rather than be cut short.
        expectFailure(BaiduFailureCode.MALFORMED_RESPONSE) { ByteArray(11).inputStream().readBounded(10) }
    }

    @Test
    fun applicationPathsStayInsideTheAppRoot() {
        assertEquals("/apps/WinNS/winNS/v1/games/g", paths.applicationPath("winNS/v1/games/g"))
        // An empty relative path maps to the root itself.
        assertEquals("/apps/WinNS", paths.applicationPath(""))
        assertEquals("a/b", paths.relativePath("/apps/WinNS/a/b"))
        // The rejected relative forms are a parent step, an empty segment, a leading or trailing
        // slash, a dot segment, a backslash, a colon, a percent escape, a trailing dot and a
        // leading space.
        listOf("../x", "a//b", "/a", "a/", "a/./b", "a\\b", "a:b", "a%2fb", "a.", " a").forEach { bad ->
            expectFailure(BaiduFailureCode.UNSAFE_PATH) { paths.applicationPath(bad) }
        }
        // A sibling whose name only starts like the root, another app folder and a parent step are
        // all refused.
        listOf("/apps/WinNSX/a", "/apps/Other/a", "/apps/WinNS/../x").forEach { bad ->
            expectFailure(BaiduFailureCode.UNSAFE_PATH) { paths.requireApplicationPath(bad) }
        }
        // A root must be exactly one name under /apps. The bare /apps, a two-level path, another
        // top folder and a parent step all fail at construction.
        listOf("/apps", "/apps/a/b", "/data/x", "/apps/..").forEach { root ->
            expectFailure(BaiduFailureCode.UNSAFE_PATH) { BaiduPathPolicy(BaiduApplicationPolicy(root)) }
        }
    }

    @Test
    fun downloadUploadAndRedirectHostsFollowTheirOwnRules() {
        paths.requireDownloadUri("https://d.pcs.baidu.com/file/1?fid=2")
        // Each of these breaks one download rule: plain http, a host outside the download set, an
        // explicit port, user info, an upper-case host, or a fragment.
        listOf(
            "http://d.pcs.baidu.com/file/1",
            "https://x.baidupcs.com/file/1",
            "https://d.pcs.baidu.com:8443/file/1",
            "https://user@d.pcs.baidu.com/file/1",
            "https://D.PCS.BAIDU.COM/file/1",
            "https://d.pcs.baidu.com/file/1#frag",
        ).forEach { bad -> expectFailure(BaiduFailureCode.UNTRUSTED_HOST) { paths.requireDownloadUri(bad) } }
        // Redirect targets accept more hosts than direct downloads. A name that only contains a
        // known domain before another suffix is still refused, and so is a bare IP.
        paths.requireDownloadRedirectUri("https://allall01.baidupcs.com/file/1")
        paths.requireDownloadRedirectUri("https://c3.pcs.baidu.com/file/1")
        expectFailure(BaiduFailureCode.UNTRUSTED_HOST) { paths.requireDownloadRedirectUri("https://baidupcs.com.example.com/f") }
        expectFailure(BaiduFailureCode.UNTRUSTED_HOST) { paths.requireDownloadRedirectUri("https://127.0.0.1/f") }
        // The upload base is reduced to scheme and host. A trailing slash alone is accepted, but a
        // path, a query, another domain or http is not.
        assertEquals("https://c3.pcs.baidu.com", paths.requireLocatedUploadBase("https://c3.pcs.baidu.com/").toString())
        listOf("https://c3.baidupcs.com", "https://c3.pcs.baidu.com/x", "https://c3.pcs.baidu.com?q=1", "http://c3.pcs.baidu.com")
            .forEach { bad -> expectFailure(BaiduFailureCode.UNTRUSTED_HOST) { paths.requireLocatedUploadBase(bad) } }
        expectFailure(BaiduFailureCode.UNTRUSTED_HOST) {
            // A reviewed host outside the known domains is refused at construction, while one
            // under the upload domain is then accepted for downloads.
            BaiduPathPolicy(BaiduApplicationPolicy("/apps/WinNS", reviewedDownloadHosts = setOf("files.example.com")))
        }
        BaiduPathPolicy(BaiduApplicationPolicy("/apps/WinNS", reviewedDownloadHosts = setOf("nj.baidupcs.com")))
            .requireDownloadUri("https://nj.baidupcs.com/f")
    }

    @Test
    fun uploadPlansNeedOneLowercaseMd5PerFourMebibytes() {
        val md5 = "0123456789abcdef0123456789abcdef"
        // 4_194_305 bytes is one byte over 4 MiB, so two digests are needed and one is too few.
        BaiduUploadPlan("a", 4_194_305L, listOf(md5, md5))
        expectFailure(BaiduFailureCode.INVALID_ARGUMENT) { BaiduUploadPlan("a", 4_194_305L, listOf(md5)) }
        // A zero-byte plan and upper-case hex are refused as well.
        expectFailure(BaiduFailureCode.INVALID_ARGUMENT) { BaiduUploadPlan("a", 0L, emptyList()) }
        expectFailure(BaiduFailureCode.INVALID_ARGUMENT) { BaiduUploadPlan("a", 5L, listOf(md5.uppercase())) }
    }
}
