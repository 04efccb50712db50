/*
 * Turns a dropped file or folder into a game candidate. It picks the main executable, maps its
 * Android path to a DOS-style drive path, reads PE metadata, guesses the engine from sibling
 * files, and looks for a Steam app id in marker files. It then matches the result against catalog
 * entries. Title normalisation feeds both the query builder `extractSearchQueries` and the tiered
 * matcher `matchCatalogEntry`. The object keeps no mutable state; its only lazily built value is
 * the alias list sorted by key length. `scanCandidate` runs the steps in order: exe, path,
 * duplicate check, PE, engine, app id, matching, title.
 */
package dev.obnofen.core.domain

import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.domain.pe.GameEngineType
import dev.obnofen.core.domain.pe.InstallerType
import dev.obnofen.core.domain.pe.WindowsPeParser
import java.io.File
import java.text.Normalizer

object HandheldGameFolderScanner {

    /**
     * Substrings tested against the lowercased exe base name, not whole words, so a name like
     * "gamesetupfix" or "reporter" is also rejected.
     */
    private val IGNORED_EXE_PATTERNS = listOf(
        "unins", "setup", "dxsetup", "vcredist", "dotnet", "crash", "handler", "report",
        "prereq", "redist", "oalinst", "epicgames", "battlenet", "steam", "eac_", "easyanticheat", "directx",
    )

    /**
     * Every match is replaced by a space in normalizeTitle. Matches include bracketed text (ASCII
     * and full-width), version tags such as "v1.2.3" or "build 1234" not preceded by a letter,
     * release-group names, and Chinese and English edition, language and DLC labels. Example:
     * "Hades [FitGirl Repack] v1.38" leaves "Hades" after whitespace collapse.
     */
    private val REPACK_NOISE_REGEX = Regex(
        """(?i)\[.*?\]|\(.*?\)|【.*?】|（.*?）|(?<![A-Za-z])(?:v|build|ver)\.?\s*\d+(?:\.\d+)*|中箭组|3DM(?:组)?|游侠(?:组)?|游民星空|汉化组|MOD组|ACG汉化组|蒹葭汉化组|天邈汉化组|扑家|游侠LMAO|手谈汉化|(?<![A-Za-z])(?:CODEX|SKIDROW|FLT|RUNE|DODI|FitGirl|EMPRESS|CPY|RELOADED|Razor1911|TENOKE|ElAmigos|KaOs|Chariot|PLAZA|GOG|PROPHET|DARKSiDERS|TiNYiSO|HOODLUM|WARG|VACE)(?![A-Za-z])|整合(?:版)?|[一二两三四五六七八九十\d]+周年(?:纪念)?(?:版)?|(?:超)?高清(?:版)?|重[制置](?:版)?|年度(?:版)?|终极(?:版)?|完全(?:版)?|豪华(?:版)?|典藏(?:版)?|修正(?:版)?|最终(?:版)?|大师(?:版)?|决定(?:版)?|纯净(?:版)?|免安装(?:版)?|绿色(?:版)?|绿色中文版|官方中文|简体中文|繁体中文|中文版|汉化版|双语版|多国语言版|破解版|未加密版|集成全部DLC|集成DLC|含全DLC|含DLC|全DLC|(?<![A-Za-z])(?:repack|remastered|definitive|anniversary|deluxe|complete|patch|update|edition|part\d+|skse|f4se|obse|nvse|sfse)(?![A-Za-z])|\bhd\b"""
    )

    /**
     * Not anchored to the end, so every tool word in the title is removed. For example, "Skyrim
     * Launcher" becomes "Skyrim" in cleanBaseGameTitle.
     */
    val TOOL_SUFFIX_REGEX = Regex("""(?i)\s*(?:配置(?:程序|工具)?|设置(?:程序|工具)?|启动器|修改器|测试|运行程序|config(?:uration)?|settings?|launcher|tool|benchmark|setup|installer)\b""")

    /**
     * Keys are matched as case-insensitive substrings, and values are English catalog titles tried
     * in list order. A general key such as "战神" also matches any title that contains "战神5".
     * matchCatalogEntry therefore walks these keys longest first. extractSearchQueries walks them
     * in declaration order and adds the titles of every key that matches.
     */
    val GAME_FRANCHISE_ALIASES = mapOf(
        "上古卷轴5" to listOf("The Elder Scrolls V: Skyrim Special Edition", "The Elder Scrolls V: Skyrim", "Skyrim", "Elder Scrolls"),
        "上古卷轴" to listOf("The Elder Scrolls V: Skyrim Special Edition", "The Elder Scrolls V: Skyrim", "Skyrim"),
        "老滚5" to listOf("The Elder Scrolls V: Skyrim Special Edition", "The Elder Scrolls V: Skyrim", "Skyrim"),
        "老滚" to listOf("The Elder Scrolls V: Skyrim Special Edition", "The Elder Scrolls V", "Skyrim"),
        "天际" to listOf("The Elder Scrolls V: Skyrim Special Edition", "Skyrim"),
        "巫师3" to listOf("The Witcher 3: Wild Hunt", "The Witcher 3", "Witcher 3"),
        "狂猎" to listOf("The Witcher 3: Wild Hunt", "The Witcher 3"),
        "巫师" to listOf("The Witcher"),
        "生化危机4" to listOf("Resident Evil 4", "Biohazard 4"),
        "生化危机" to listOf("Resident Evil"),
        "赛博朋克2077" to listOf("Cyberpunk 2077"),
        "赛博朋克" to listOf("Cyberpunk 2077", "Cyberpunk"),
        "辐射4" to listOf("Fallout 4"),
        "辐射新维加斯" to listOf("Fallout: New Vegas", "Fallout New Vegas"),
        "辐射" to listOf("Fallout"),
        "老头环" to listOf("ELDEN RING", "Elden Ring"),
        "艾尔登法环" to listOf("ELDEN RING", "Elden Ring"),
        "荒野大镖客2" to listOf("Red Dead Redemption 2"),
        "大镖客2" to listOf("Red Dead Redemption 2"),
        "荒野大镖客" to listOf("Red Dead Redemption"),
        "侠盗猎车手5" to listOf("Grand Theft Auto V", "GTA V"),
        "GTA5" to listOf("Grand Theft Auto V", "GTA V"),
        "侠盗猎车手" to listOf("Grand Theft Auto"),
        "黑神话悟空" to listOf("Black Myth: Wukong", "Black Myth"),
        "黑神话" to listOf("Black Myth: Wukong", "Black Myth"),
        "只狼" to listOf("Sekiro: Shadows Die Twice", "Sekiro"),
        "战神诸神黄昏" to listOf("God of War Ragnarök", "God of War Ragnarok"),
        "战神 诸神黄昏" to listOf("God of War Ragnarök", "God of War Ragnarok"),
        "战神5" to listOf("God of War Ragnarök", "God of War Ragnarok"),
        "战神 5" to listOf("God of War Ragnarök", "God of War Ragnarok"),
        "god of war ragnarok" to listOf("God of War Ragnarök", "God of War Ragnarok"),
        "god of war 5" to listOf("God of War Ragnarök", "God of War Ragnarok"),
        "gow5" to listOf("God of War Ragnarök", "God of War Ragnarok"),
        "gow 5" to listOf("God of War Ragnarök", "God of War Ragnarok"),
        "诸神黄昏" to listOf("God of War Ragnarök", "God of War Ragnarok"),
        "ragnarok" to listOf("God of War Ragnarök", "God of War Ragnarok"),
        "ragnarök" to listOf("God of War Ragnarök", "God of War Ragnarok"),
        "战神4" to listOf("God of War"),
        "战神 4" to listOf("God of War"),
        "god of war 4" to listOf("God of War"),
        "gow4" to listOf("God of War"),
        "战神" to listOf("God of War"),
        "古墓丽影" to listOf("Tomb Raider"),
        "刺客信条" to listOf("Assassin's Creed"),
        "鬼泣" to listOf("Devil May Cry"),
        "怪物猎人世界" to listOf("Monster Hunter: World", "Monster Hunter"),
        "怪物猎人" to listOf("Monster Hunter"),
        "暗黑破坏神" to listOf("Diablo"),
        "空洞骑士" to listOf("Hollow Knight"),
        "泰拉瑞亚" to listOf("Terraria"),
        "星露谷物语" to listOf("Stardew Valley"),
        "死亡细胞" to listOf("Dead Cells"),
        "哈迪斯" to listOf("Hades"),
        "蔚蓝" to listOf("Celeste"),
        "茶杯头" to listOf("Cuphead"),
        "极品飞车" to listOf("Need for Speed"),
        "地平线" to listOf("Forza Horizon", "Horizon"),
        "极限竞速" to listOf("Forza"),
        "最终幻想" to listOf("Final Fantasy"),
        "合金装备" to listOf("Metal Gear Solid"),
        "仁王" to listOf("Nioh"),
        "卧龙" to listOf("Wo Long: Fallen Dynasty", "Wo Long"),
        "文明6" to listOf("Sid Meier's Civilization VI", "Civilization VI"),
        "控制" to listOf("Control"),
        "死亡搁浅" to listOf("Death Stranding"),
        "匹诺曹的谎言" to listOf("Lies of P"),
        "装甲核心" to listOf("ARMORED CORE VI", "ARMORED CORE"),
        "博德之门3" to listOf("Baldur's Gate 3"),
        "博德之门" to listOf("Baldur's Gate"),
        "消逝的光芒" to listOf("Dying Light"),
        "无主之地" to listOf("Borderlands"),
        "双人成行" to listOf("It Takes Two"),
        "饥荒" to listOf("Don't Starve"),
        "以撒的结合" to listOf("The Binding of Isaac"),
        "雨中冒险" to listOf("Risk of Rain"),
        "杀戮尖塔" to listOf("Slay the Spire"),
    )

    /**
     * Compared against lowercased words. Listed words never become English search queries or
     * scoring tokens.
     */
    private val STOP_WORDS = setOf(
        "game", "edition", "version", "remastered", "anniversary", "part", "patch", "update",
        "setup", "installer", "crack", "repack", "the", "and", "deluxe", "definitive"
    )

    private val CHINESE_SEGMENT_REGEX = Regex("""[\p{IsHan}]+""")
    /**
     * Keeps digit-only lookup keys such as "2077" out of the equality and substring tiers, which
     * would otherwise match unrelated titles.
     */
    private val DIGITS_ONLY_REGEX = Regex("""^\d+$""")

    /**
     * Sorted longest key first, so "战神诸神黄昏" is tested before "战神". sortedByDescending is stable,
     * so keys of equal length keep declaration order.
     */
    private val SORTED_GAME_FRANCHISE_ALIASES by lazy {
        GAME_FRANCHISE_ALIASES.toList().sortedByDescending { it.first.length }
    }

    /**
     * A path that does not exist still passes the directory check, so the result depends only on
     * the name. The extension test ignores case.
     */
    fun isLikelyGameExe(file: File): Boolean {
        if (!file.extension.equals("exe", ignoreCase = true)) return false
        if (file.exists() && file.isDirectory) return false

        val name = file.nameWithoutExtension.lowercase()
        return IGNORED_EXE_PATTERNS.none { name.contains(it) }
    }

    /**
     * A non-directory, including a missing path, is returned as-is when it ends in .exe. Otherwise
     * every .exe up to four levels below the folder is ranked by engine and marker heuristics,
     * strongest signal first.
     */
    fun findMainExeInFolder(folder: File): File? {
        if (!folder.isDirectory) return if (folder.extension.equals("exe", true)) folder else null

        // Limit search depth to 4
        val allExes = folder.walkTopDown()
            .maxDepth(4)
            .filter { it.isFile && it.extension.equals("exe", true) }
            .toList()

        if (allExes.isEmpty()) return null

        // 1. UnrealEngine: Exe inside Win64 ending with -Win64-Shipping.exe
        val ueShipping = allExes.find {
            // The second clause accepts any exe whose name contains "Shipping" anywhere under a
            // path containing "Win64", including a folder name such as "Win64Build".
            it.name.endsWith("-Win64-Shipping.exe", true) || (it.path.contains("Win64", true) && it.name.contains("Shipping", true))
        }
        if (ueShipping != null) return ueShipping

        // 2. Unity: Exe accompanied by {exeName}_Data folder
        val unityExe = allExes.find { exe ->
            val dataDir = File(exe.parentFile, "${exe.nameWithoutExtension}_Data")
            // Unity places `<exe name>_Data` beside the executable, so this tier needs no name
            // filtering.
            dataDir.isDirectory
        }
        if (unityExe != null) return unityExe

        // 3. Steam markers: Combined with steam_appid.txt in the same directory
        val steamAdjacent = allExes.find { exe ->
            File(exe.parentFile, "steam_appid.txt").exists() && isLikelyGameExe(exe)
        }
        if (steamAdjacent != null) return steamAdjacent

        // Fallback order: exact folder-name match, then containment in either direction, then the
        // exe with the fewest path components.
        val filtered = allExes.filter { isLikelyGameExe(it) }
        if (filtered.isNotEmpty()) {
            val folderName = folder.name.lowercase()
            // Pick exact match to folder name if possible
            return filtered.find { it.nameWithoutExtension.equals(folder.name, true) } ?:
                   filtered.find {
                       // Both sides are lowercased. For example, folder "Dead Cells Deluxe"
                       // contains exe "dead cells".
                       val en = it.nameWithoutExtension.lowercase()
                       en.contains(folderName) || folderName.contains(en)
                   } ?:
                   filtered.minByOrNull { it.toPath().nameCount } ?:
                   filtered.first()
        }
        // Reached only when every exe hits an ignored pattern. An exe named setup or install is
        // preferred; otherwise the first exe in walk order is returned.
        return allExes.find { it.name.contains("setup", true) || it.name.contains("install", true) } ?: allExes.first()
    }

    /**
     * Backslashes are turned into slashes first, so all prefix tests see one separator. A Wine
     * prefix wins over the storage rules: "/sdcard/Games/.wine/drive_c/Foo/a.exe" becomes
     * "C:/Foo/a.exe".
     */
    fun toDosPath(file: File): String {
        val abs = file.absolutePath.replace('\\', '/')
        val driveCPatterns = listOf("/.wine/drive_c/", "/drive_c/", "/wine/drive_c/")
        for (pattern in driveCPatterns) {
            val idx = abs.indexOf(pattern, ignoreCase = true)
            if (idx != -1) {
                val rel = abs.substring(idx + pattern.length)
                return "C:/" + rel.trimStart('/')
            }
        }

        // Tested before the internal-storage prefixes, which are prefixes of these. For example,
        // "/sdcard/Download/Hades/Hades.exe" becomes "D:/Hades/Hades.exe".
        val downloadPrefixes = listOf("/storage/emulated/0/Download/", "/sdcard/Download/", "/storage/self/primary/Download/")
        for (prefix in downloadPrefixes) {
            if (abs.startsWith(prefix, true)) {
                val rel = abs.substring(prefix.length)
                return "D:/" + rel.trimStart('/')
            }
        }

        // The rest of internal storage maps to E:. For example, "/sdcard/Games/x.exe" becomes
        // "E:/Games/x.exe".
        val internalPrefixes = listOf("/storage/emulated/0/", "/sdcard/", "/storage/self/primary/")
        for (prefix in internalPrefixes) {
            if (abs.startsWith(prefix, true)) {
                val rel = abs.substring(prefix.length)
                return "E:/" + rel.trimStart('/')
            }
        }

        // Other volumes map to F: by dropping the "", "storage" and volume parts of the split. For
        // example, "/storage/USB/Games/x.exe" becomes "F:/Games/x.exe".
        if (abs.startsWith("/storage/", true) && !abs.startsWith("/storage/emulated/", true)) {
            val parts = abs.split('/')
            if (parts.size >= 4) {
                val rel = parts.drop(3).joinToString("/")
                return "F:/" + rel.trimStart('/')
            }
        }

        // Any other location keeps only the file name on D:, so two such files with the same name
        // get the same DOS path.
        return "D:/" + file.name
    }

    /**
     * Camel case is split before noise removal. As a result, "MyGameRepack" becomes "My Game
     * Repack" and the now separate "Repack" is stripped.
     */
    fun normalizeTitle(raw: String): String {
        if (raw.isBlank()) return ""
        var title = raw
        val camelSpaced = title.replace(Regex("""([a-z])([A-Z])"""), "$1 $2")
        title = camelSpaced.replace(REPACK_NOISE_REGEX, " ")
        title = title
            .replace('_', ' ')
            .replace('-', ' ')
            .replace('+', ' ')
            .replace('.', ' ')
            .replace(':', ' ')
            .replace('：', ' ')
            .replace(Regex("""\s+"""), " ")
            .trim()
        // If stripping removes everything, the trimmed raw input is returned, so non-blank input
        // never yields an empty title.
        return title.ifBlank { raw.trim() }
    }

    fun cleanBaseGameTitle(raw: String): String {
        val normalized = normalizeTitle(raw)
        val stripped = normalized.replace(TOOL_SUFFIX_REGEX, " ").trim()
        // Falls back to the normalised title when the title consisted only of tool words.
        return stripped.replace(Regex("""\s+"""), " ").trim().ifBlank { normalized }
    }

    /**
     * NFD decomposition followed by mark removal folds accents. Everything except letters and
     * digits is then dropped, so "God of War: Ragnarök" becomes "godofwarragnarok". Han characters
     * count as letters and stay.
     */
    fun normalizeForLookup(title: String): String {
        val clean = normalizeTitle(title)
        val decomposed = Normalizer.normalize(clean, Normalizer.Form.NFD)
        return decomposed.replace(Regex("""\p{M}"""), "").lowercase().replace(Regex("""[^\p{L}\p{N}]"""), "")
    }

    /**
     * Order matters because matchBestFromQueries stops at the first query that matches. Whole
     * names come first: folder, deduced title, PE product name, exe parent folder and exe name.
     * Derived fragments and alias titles follow.
     */
    fun extractSearchQueries(candidate: ScannedGameCandidate): List<String> {
        val rawCandidates = mutableListOf<String>()
        
        val folderClean = normalizeTitle(candidate.folder.name)
        if (folderClean.isNotBlank()) rawCandidates.add(folderClean)

        val deducedClean = normalizeTitle(candidate.deducedTitle)
        if (deducedClean.isNotBlank()) rawCandidates.add(deducedClean)

        val peProductName = candidate.peMetadata?.productName?.let { normalizeTitle(it) }
        if (!peProductName.isNullOrBlank()) rawCandidates.add(peProductName)

        val parentName = candidate.mainExe.parentFile?.name?.let { normalizeTitle(it) }
        // Skipped when the exe sits directly in a folder whose cleaned name equals the scanned
        // folder's.
        if (!parentName.isNullOrBlank() && parentName != folderClean) rawCandidates.add(parentName)
        
        val exeClean = normalizeTitle(candidate.mainExe.nameWithoutExtension)
        if (exeClean.isNotBlank()) rawCandidates.add(exeClean)

        val queries = mutableListOf<String>()
        queries.addAll(rawCandidates)

        // A Han run followed by digits. For example, "巫师3狂猎" yields "巫师3".
        val cjkNumRegex = Regex("""[\p{IsHan}]+[0-9]+""")
        rawCandidates.forEach { q ->
            cjkNumRegex.findAll(q).forEach { match ->
                queries.add(match.value)
            }
        }

        // Latin runs of at least four letters; digits break a run. For example, "The Witcher 3"
        // yields "Witcher", while "The" is both too short and a stop word.
        val engRegex = Regex("""[a-zA-Z]{4,}""")
        rawCandidates.forEach { q ->
            engRegex.findAll(q).forEach { match ->
                val w = match.value
                if (!STOP_WORDS.contains(w.lowercase())) {
                    queries.add(w)
                }
            }
        }

        val cjkPureRegex = Regex("""[\p{IsHan}]{3,}""")
        rawCandidates.forEach { q ->
            cjkPureRegex.findAll(q).forEach { match ->
                queries.add(match.value)
            }
        }

        // Every key contained in a query adds its titles, so "巫师3" adds the lists for both "巫师3"
        // and "巫师".
        rawCandidates.forEach { q ->
            val qLower = q.lowercase()
            GAME_FRANCHISE_ALIASES.entries.forEach { (aliasKey, englishTitles) ->
                if (qLower.contains(aliasKey.lowercase())) {
                    queries.addAll(englishTitles)
                }
            }
        }

        // Deduplicates case-insensitively and keeps the first occurrence with its original casing.
        // Entries shorter than two characters after trimming are dropped.
        val distinctQueries = mutableListOf<String>()
        val seen = LinkedHashSet<String>()
        for (q in queries) {
            val norm = q.lowercase().trim()
            if (norm.length >= 2 && seen.add(norm)) {
                distinctQueries.add(q.trim())
            }
        }
        return distinctQueries
    }

    /**
     * The first query with any match decides the result; later queries are never tried, even if
     * they would match better.
     */
    fun matchBestFromQueries(queries: List<String>, entries: List<CatalogGameEntry>): CatalogGameEntry? {
        if (queries.isEmpty() || entries.isEmpty()) return null
        
        for (query in queries) {
            val matched = matchCatalogEntry(query, entries)
            if (matched != null) return matched
        }
        return null
    }

    /**
     * Tiers run in order, and each returns its first hit. The order is: numeric id, embedded id,
     * exact title, normalised equality, franchise alias, normalised substring, token score, and
     * finally summary text.
     */
    fun matchCatalogEntry(title: String, catalogEntries: List<CatalogGameEntry>): CatalogGameEntry? {
        if (catalogEntries.isEmpty() || title.isBlank()) return null

        val lower = title.lowercase().trim()

        // The title is non-blank here, so an all-digit title such as "1245620" is looked up by
        // external id or by the full steam game id.
        if (title.all { it.isDigit() }) {
            catalogEntries.find { 
                it.sourceExternalId == title || it.gameId == "winns.game.steam.$title"
            }?.let { return it }
        }

        // Finds a 4–10 digit number not starting with 0 and not adjacent to other digits. "Elden
        // Ring 1245620" yields "1245620", and "Cyberpunk 2077" also tries id "2077" first.
        val idMatch = Regex("""(?:^|[^0-9])([1-9][0-9]{3,9})(?:[^0-9]|$)""").find(title)
        if (idMatch != null) {
            val potentialAppId = idMatch.groupValues[1]
            catalogEntries.find {
                it.sourceExternalId == potentialAppId || it.gameId == "winns.game.steam.$potentialAppId"
            }?.let { return it }
        }

        val normalized = normalizeForLookup(lower)

        // Compares the raw lowercased title, so punctuation must match exactly at this tier.
        catalogEntries.find { it.title.equals(lower, ignoreCase = true) }?.let { return it }

        // "The Witcher 3: Wild Hunt" and "the witcher 3 wild hunt" both normalise to
        // "thewitcher3wildhunt" and match here.
        if (normalized.length >= 2 && !normalized.matches(DIGITS_ONLY_REGEX)) {
            catalogEntries.find {
                val entryNorm = normalizeForLookup(it.title)
                entryNorm.isNotEmpty() && entryNorm == normalized
            }?.let { return it }
        }

        // Spaces are removed on both sides so "战神 5" and "战神5" match the same key. For each
        // English title, the checks are: exact title, then an entry containing it, then the
        // longest entry title contained in it. A key whose titles find nothing falls through to
        // shorter keys.
        val lowerNoSpace = lower.replace(" ", "")
        for ((aliasKey, englishTitles) in SORTED_GAME_FRANCHISE_ALIASES) {
            val aliasLower = aliasKey.lowercase().replace(" ", "")
            if (lowerNoSpace.contains(aliasLower)) {
                for (eng in englishTitles) {
                    val engLower = eng.lowercase()
                    catalogEntries.find { it.title.equals(engLower, ignoreCase = true) }?.let { return it }
                    catalogEntries.find { it.title.contains(engLower, ignoreCase = true) }?.let { return it }
                    catalogEntries.filter { engLower.contains(it.title.lowercase()) }.maxByOrNull { it.title.length }?.let { return it }
                }
            }
        }

        // Substring in either direction on normalised keys, with both sides at least three
        // characters and not digit-only. Exact equality ranks above every length; otherwise the
        // longest entry key wins. For example, "Hades II" ("hadesii") selects "Hades".
        if (normalized.length >= 3 && !normalized.matches(DIGITS_ONLY_REGEX)) {
            val bestSub = catalogEntries.filter {
                val entryNorm = normalizeForLookup(it.title)
                entryNorm.length >= 3 && !entryNorm.matches(DIGITS_ONLY_REGEX) &&
                (normalized.contains(entryNorm) || entryNorm.contains(normalized))
            }.maxByOrNull { entry ->
                val entryNorm = normalizeForLookup(entry.title)
                if (entryNorm == normalized) Int.MAX_VALUE else entryNorm.length
            }
            bestSub?.let { return it }
        }

        // Scores each entry by the harmonic mean of query and entry token coverage. A query fully
        // covered is lifted to at least 0.85. Example: query [witcher, hunt] against entry
        // [witcher, wild, hunt] gives 1 and 2/3, a score of 0.8, lifted to 0.85.
        val queryTokens = extractTokens(title)
        if (queryTokens.isEmpty()) return null

        var bestEntry: CatalogGameEntry? = null
        var bestScore = 0.0

        for (entry in catalogEntries) {
            val entryTokens = extractTokens(entry.title)
            if (entryTokens.isEmpty()) continue

            val matched = queryTokens.filter { qt ->
                entryTokens.any { et ->
                    et == qt ||
                    (qt.length >= 3 && et.contains(qt)) ||
                    (et.length >= 3 && qt.contains(et))
                }
            }

            if (matched.isEmpty()) continue

            val queryCoverage = matched.size.toDouble() / queryTokens.size
            val entryCoverage = matched.size.toDouble() / entryTokens.size
            var score = 2 * queryCoverage * entryCoverage / (queryCoverage + entryCoverage)
            if (queryCoverage >= 0.99) {
                score = maxOf(score, 0.85)
            }

            // The comparison is strict, so on equal scores the earlier entry in the catalog is
            // kept; scores below 0.45 are never accepted.
            if (score > bestScore && score >= 0.45) {
                bestScore = score
                bestEntry = entry
            }
        }

        if (bestEntry != null) return bestEntry

        // Last resort: the entry's summary contains either the space-free normalised key or the
        // original title.
        catalogEntries.find { entry ->
            entry.summary.isNotBlank() && (entry.summary.contains(normalized, ignoreCase = true) || entry.summary.contains(title, ignoreCase = true))
        }?.let { return it }

        return null
    }

    /**
     * A file target must be an .exe; a folder target goes through findMainExeInFolder. Returns
     * null when no executable is found. For a file target, the candidate folder is its parent.
     */
    fun scanCandidate(
        target: File,
        catalogEntries: List<CatalogGameEntry>,
        existingDosPaths: Set<String>
    ): ScannedGameCandidate? {
        val mainExe = if (target.isFile) {
            if (target.extension.equals("exe", ignoreCase = true)) target else null
        } else {
            findMainExeInFolder(target)
        } ?: return null
        val folder = if (!target.isDirectory) target.parentFile ?: target else target

        val dosPath = toDosPath(mainExe)
        // A stored path counts as a duplicate when either path contains the other,
        // case-insensitively after slash normalisation. A stored "D:\Hades" therefore also marks
        // "D:/Hades/Hades.exe" as imported.
        val alreadyImported = existingDosPaths.any { 
            it.replace('\\', '/').lowercase().contains(dosPath.lowercase()) || 
            dosPath.lowercase().contains(it.replace('\\', '/').lowercase()) 
        }

        val peMeta = WindowsPeParser.parse(mainExe)

        // The first true branch wins. The "Binaries/Win64" test is case-sensitive and needs
        // forward slashes in the path.
        val engineType = when {
            mainExe.name.endsWith("-Shipping.exe", true) || mainExe.path.contains("Binaries/Win64") -> GameEngineType.UNREAL
            File(mainExe.parentFile, "${mainExe.nameWithoutExtension}_Data").isDirectory -> GameEngineType.UNITY
            File(mainExe.parentFile, "${mainExe.nameWithoutExtension}.pck").exists() -> GameEngineType.GODOT
            File(mainExe.parentFile, "hl2.exe").exists() || File(mainExe.parentFile, "gameinfo.txt").exists() -> GameEngineType.SOURCE
            else -> GameEngineType.UNKNOWN
        }

        // 探测本地 Steam AppID 信号
        val steamAppId = findSteamAppId(folder)
        // Matches by external id, or by any game id ending in ".<id>"; this is looser than the
        // prefixed check in matchCatalogEntry.
        val matchedByAppId = if (!steamAppId.isNullOrBlank()) {
            catalogEntries.find { it.sourceExternalId == steamAppId || it.gameId.endsWith(".$steamAppId") }
        } else null

        val deducedRawTitle = if (target.isDirectory) target.name else target.nameWithoutExtension
        val cleanedTitle = normalizeTitle(deducedRawTitle)
        
        val peProductName = peMeta?.productName?.let { normalizeTitle(it) }?.takeIf { it.isNotBlank() }
        val peOriginalName = peMeta?.originalFilename?.let { normalizeTitle(it) }?.takeIf { it.isNotBlank() }
        val cleanedExeName = normalizeTitle(mainExe.nameWithoutExtension)

        // The PE product name is consulted only without an app-id hit, and the PE original
        // filename only when both earlier sources failed. The folder or file title and then the
        // exe name come last.
        val matchedByPeProduct = if (matchedByAppId == null) {
            peProductName?.let { matchCatalogEntry(it, catalogEntries) }
        } else {
            null
        }
        val matchedByPeOriginal = if (matchedByAppId == null && matchedByPeProduct == null) {
            peOriginalName?.let { matchCatalogEntry(it, catalogEntries) }
        } else {
            null
        }
        val matchedEntry = matchedByAppId
            ?: matchedByPeProduct
            ?: matchedByPeOriginal
            ?: matchCatalogEntry(cleanedTitle, catalogEntries)
            ?: matchCatalogEntry(cleanedExeName, catalogEntries)

        // A catalog title wins. Because normalizeTitle returns non-blank output for non-blank
        // input, the PE and exe fallbacks apply only when the deduced raw name is blank.
        val title = matchedEntry?.title ?: cleanedTitle.ifBlank { peProductName ?: cleanedExeName.ifBlank { deducedRawTitle } }

        // Determine installation details
        val isInstallerDetected = peMeta?.isInstaller == true || 
                                  mainExe.name.contains("setup", ignoreCase = true) || 
                                  mainExe.name.contains("install", ignoreCase = true)

        // A PE-reported installer type takes precedence. GENERIC_INSTALLER is used only when the
        // parser gives none and the PE flag or exe name signals an installer.
        return ScannedGameCandidate(
            folder = folder,
            mainExe = mainExe,
            dosExePath = dosPath,
            deducedTitle = title,
            alreadyImported = alreadyImported,
            matchedCatalogEntry = matchedEntry,
            isInstaller = isInstallerDetected,
            installerType = peMeta?.installerType ?: if (isInstallerDetected) InstallerType.GENERIC_INSTALLER else InstallerType.NONE,
            engineType = engineType,
            peMetadata = peMeta,
            steamAppId = steamAppId,
        )
    }

    /**
     * Three passes run in order: steam_appid.txt, appmanifest .acf files, then emulator or patch
     * config files. Each returns the first id found in walk order, and unreadable files are
     * skipped.
     */
    fun findSteamAppId(folder: File): String? {
        if (!folder.isDirectory) return null
        val searchFiles = folder.walkTopDown().maxDepth(5)
        
        // 1. 搜寻 steam_appid.txt
        searchFiles
            .filter { it.isFile && it.name.equals("steam_appid.txt", ignoreCase = true) }
            .forEach { txt ->
                val id = runCatching { txt.readText().trim() }.getOrNull()
                // Only a trimmed value made entirely of digits is accepted; other contents move on
                // to the next file.
                if (!id.isNullOrBlank() && id.all { it.isDigit() }) return id
            }
        
        // 2. 搜寻 appmanifest_*.acf 解析 appid
        val appIdRegex = Regex(""""appid"\s+"(\d+)"""")
        folder.walkTopDown().maxDepth(4)
            .filter { it.isFile && it.name.startsWith("appmanifest_", ignoreCase = true) && it.extension.equals("acf", true) }
            .forEach { acf ->
                val content = runCatching { acf.readText() }.getOrNull() ?: ""
                val match = appIdRegex.find(content)
                if (match != null) return match.groupValues[1]
            }
            
        // 3. 搜寻破解联网/补丁配置信号
        val steamEmuRegex = Regex("""(?i)(?:AppId|TargetAppId|SteamAppId)\s*=\s*(\d+)""")
        val patchIniFiles = setOf("steam_emu.ini", "codex.ini", "flt.ini", "rune.ini", "smartsteamemu.ini", "creamapi.ini", "hlm.ini", "steam_settings.ini", "steam_interfaces.txt")
        folder.walkTopDown().maxDepth(5)
            .filter { it.isFile && it.name.lowercase() in patchIniFiles }
            .forEach { ini ->
                val content = runCatching { ini.readText() }.getOrNull() ?: ""
                val match = steamEmuRegex.find(content)
                if (match != null) return match.groupValues[1]
            }
            
        return null
    }

    /**
     * Han runs of two or more characters are kept whole. Runs of four or more also add
     * non-overlapping bigrams from the start. "赛博朋克" adds "赛博" and "朋克", while a five-character
     * run drops its last character from the bigrams.
     */
    private fun extractTokens(title: String): List<String> {
        val tokens = mutableListOf<String>()

        val cjkMatch = CHINESE_SEGMENT_REGEX.findAll(title)
        for (match in cjkMatch) {
            val seg = match.value.trim()
            if (seg.length >= 2) {
                tokens.add(seg)
                if (seg.length >= 4) {
                    for (start in 0..seg.length - 2 step 2) {
                        val bigram = seg.substring(start, minOf(start + 2, seg.length))
                        tokens.add(bigram)
                    }
                }
            }
        }

        // Splits at lower-to-upper and acronym-to-word boundaries and at any run of characters
        // other than ASCII letters or digits. Digits stay attached, so "Fallout4" gives
        // "fallout4", which still matches "fallout" through the containment rule in scoring.
        val latinWords = title.split(Regex("""(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])|[^a-zA-Z0-9]+"""))
            .map { it.lowercase() }
            .filter { it.length >= 3 && it !in STOP_WORDS }
        tokens.addAll(latinWords)

        // Duplicates are removed with first-occurrence order kept, so repeated words do not
        // inflate coverage.
        return tokens.distinct()
    }
}
