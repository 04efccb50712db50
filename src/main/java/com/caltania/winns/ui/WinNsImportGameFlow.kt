/*
 * Shows a file browser over external storage for picking a PC game folder, executable or archive,
 * and routes each pick into archive extraction, catalog matching and import. The composable owns
 * all UI state as remembered MutableState holders and passes the holders themselves, not their
 * values, to the WinNsImportGameFlowActions functions and onFileSelected, which update them from
 * callbacks and coroutines in the remembered scope. A directory scan feeds archive grouping, which
 * feeds the item list, so a change of currentPath or of isExtracting rebuilds the listing. Dialogs
 * are stacked in one Box, and state flags keep conflicting ones hidden.
 */
package com.caltania.winns.ui

import android.os.Environment
import android.os.StatFs
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.caltania.winns.archive.ExtractionProgress
import com.caltania.winns.archive.HandheldArchiveExtractor
import dev.obnofen.core.designsystem.HandheldArchiveStrategyDialog
import dev.obnofen.core.designsystem.HandheldExtractionProgressDialog
import dev.obnofen.core.designsystem.HandheldFileBrowser
import dev.obnofen.core.designsystem.HandheldFileItem
import dev.obnofen.core.designsystem.HandheldGameImportDialog
import dev.obnofen.core.designsystem.HandheldGameSearchSelectorDialog
import dev.obnofen.core.designsystem.HandheldLoadingIndicator
import dev.obnofen.core.domain.GameLibraryPort
import dev.obnofen.core.domain.HandheldArchiveDetector
import dev.obnofen.core.domain.HandheldArchiveGroup
import dev.obnofen.core.domain.HandheldGameFolderScanner
import dev.obnofen.core.domain.ScannedGameCandidate
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.domain.catalog.CatalogRunProfile
import dev.obnofen.core.domain.catalog.CatalogRunProfileRepository
import com.caltania.winns.ui.WinNsImportGameFlowActions.cancelExtraction
import com.caltania.winns.ui.WinNsImportGameFlowActions.navigateUpOrBack
import com.caltania.winns.ui.WinNsImportGameFlowActions.onCatalogEntryPicked
import com.caltania.winns.ui.WinNsImportGameFlowActions.onImportConfirmed
import com.caltania.winns.ui.WinNsImportGameFlowActions.onUriPicked
import com.caltania.winns.ui.WinNsImportGameFlowActions.onViewDetail
import com.caltania.winns.ui.WinNsImportGameFlowActions.startStrategyExtraction
import com.caltania.winns.ui.WinNsImportGameFlowActions.toggleInitialDir
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Splits on backslash, forward slash and double quote, then needs an exact match of one piece. For
 * example, with "c:\games\skyrim\game.exe" the segment "skyrim" matches but "sky" does not. Empty
 * pieces from leading or doubled separators never match a non-empty segment.
 */
private fun hasPathSegment(path: String, segment: String): Boolean =
    path.split('\\', '/', '"').any { it == segment }

/*
 * Import screen: prepares the WinNS folder and quick locations, keeps the
 * browser state, scans the current folder for games and archives, and shows
 * the archive, extraction, import and search dialogs.
 */
@Composable
fun WinNsImportGameFlow(
    catalogEntries: List<CatalogGameEntry>,
    runProfileRepo: CatalogRunProfileRepository,
    gameLibrary: GameLibraryPort,
    onImportComplete: () -> Unit,
    onBack: () -> Unit,
    onViewGameDetail: (String) -> Unit = {},
    catalogRepository: CatalogRepository? = null
) {
    // The context is passed to the loader and the action handlers, and the scope runs the
    // coroutines they launch; both outlive single recompositions.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // 本地手机存储空间默认初始目录 (/sdcard/Download/WinNS)
    val initialWinnsDir = remember {
        // Built once per composition lifetime because remember has no keys, so the folder and the
        // instructions file are only checked the first time the screen composes.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val dir = File(downloads, "WinNS")
        // The instructions file is written only when the folder had to be created, so a folder
        // that already exists is never touched.
        if (!dir.exists()) {
            dir.mkdirs()
            try {
                val instructions = File(dir, "使用说明.txt")
                instructions.writeText(
                    "【winNS 游戏存放说明】\n\n" +
                    "请将您的 PC 游戏免安装解压文件夹或压缩包（支持分卷如 part01.rar）放到此目录下（例如 WinNS/Skyrim/）。\n" +
                    "在掌机主页点击“+ 导入游戏”，系统将自动识别压缩包、支持边解压边删分卷（极限省空间），并为您匹配最佳专属社区容器配置！\n"
                )
            } catch (_: Throwable) {}
        }
        // The File is returned whether or not mkdirs succeeded; later listing of a missing folder
        // yields an empty list via the listFiles null fallback.
        dir
    }

    // Used as the upper bound for upward navigation and as the prefix swapped for "/sdcard" in the
    // title.
    val storageRoot = remember { Environment.getExternalStorageDirectory().absolutePath }

    // 快捷跳转定义
    val quickLocations = remember {
        // Order of insertion is the order shown: WinNS, Downloads, one netdisk folder, internal
        // storage, then every extra mounted volume. Computed once, so cards mounted later do not
        // appear until the screen is recreated.
        val list = mutableListOf<Pair<String, String>>()
        // 强制置顶插入 (1) winNS 目录
        list.add("WinNS" to initialWinnsDir.absolutePath)

        // (2) 手机下载目录直通车
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (downloadDir.exists()) {
            list.add("下载" to downloadDir.absolutePath)
        }

        // (3) 百度网盘目录探测，取第一个存在的目录
        val netdiskPaths = listOf(
            File(Environment.getExternalStorageDirectory(), "BaiduNetdisk"),
            File(downloadDir, "BaiduNetdisk"),
            File("/storage/emulated/0/BaiduNetdisk"),
            File("/storage/emulated/0/Download/BaiduNetdisk"),
            File(Environment.getExternalStorageDirectory(), "Android/data/com.baidu.netdisk/files/BaiduNetdisk")
        )
        // Only the first candidate that exists as a directory is added, so at most one netdisk
        // entry appears even if several paths exist.
        val validNetdisk = netdiskPaths.firstOrNull { it.exists() && it.isDirectory }
        if (validNetdisk != null) {
            list.add("百度网盘" to validNetdisk.absolutePath)
        }

        val internal = Environment.getExternalStorageDirectory()
        if (internal.exists()) {
            list.add("内部存储" to internal.absolutePath)
        }

        // Each direct child of /storage except emulated, self and dot-named entries is treated as
        // a removable volume.
        val mountRoot = File("/storage")
        if (mountRoot.exists() && mountRoot.isDirectory) {
            val volumes = mountRoot.listFiles { f -> 
                f.isDirectory && f.name != "emulated" && f.name != "self" && !f.name.startsWith(".") 
            }
            // Labels keep the first six characters of the volume name; listFiles returns null when
            // /storage cannot be read, which adds nothing.
            volumes?.forEach { vol ->
                list.add("外置卡(${vol.name.take(6)})" to vol.absolutePath)
            }
        }
        list
    }

    // The holder is kept separately from the delegate because the action functions receive the
    // holder and write the new path into it, which recomposes this screen.
    val currentPathState = remember { mutableStateOf(initialWinnsDir.absolutePath) }
    var currentPath by currentPathState
    // Only toggled locally by the browser's view button; it is not passed to any handler.
    var isGrid by remember { mutableStateOf(true) } // 默认网格模式

    // A non-null candidate opens the import panel further down, unless search, import or
    // extraction is active.
    val activeCandidateState = remember { mutableStateOf<ScannedGameCandidate?>(null) }
    var activeCandidate by activeCandidateState
    val selectedCatalogEntryState = remember { mutableStateOf<CatalogGameEntry?>(null) }
    val selectedCatalogEntry by selectedCatalogEntryState
    
    // 在线专属连网候选档案库
    val availableProfilesState = remember { mutableStateOf<List<CatalogRunProfile>>(emptyList()) }
    val availableProfiles by availableProfilesState
    val selectedProfileIdState = remember { mutableStateOf<String?>(null) }
    var selectedProfileId by selectedProfileIdState
    
    // While true the search selector replaces the import panel; the panel reopens with the same
    // candidate when the flag drops.
    val isSearchingCatalogState = remember { mutableStateOf(false) }
    var isSearchingCatalog by isSearchingCatalogState
    val isResolvingOnlineState = remember { mutableStateOf(false) }
    val isResolvingOnline by isResolvingOnlineState
    val isImportingState = remember { mutableStateOf(false) }
    val isImporting by isImportingState

    // 压缩包策略选择弹层状态
    var detectedArchiveGroups by remember { mutableStateOf<List<HandheldArchiveGroup>>(emptyList()) }
    // A non-null group opens the strategy dialog; the strategy callback hands the holder to
    // startStrategyExtraction.
    val activeArchiveForStrategyState = remember { mutableStateOf<HandheldArchiveGroup?>(null) }
    var activeArchiveForStrategy by activeArchiveForStrategyState
    val isExtractingState = remember { mutableStateOf(false) }
    val isExtracting by isExtractingState
    // Null until the extractor reports, so the progress dialog shows its placeholder and zero
    // defaults.
    val extractionProgressState = remember { mutableStateOf<ExtractionProgress?>(null) }
    val extractionProgress by extractionProgressState
    // The handlers store the running extractor here; clearing it to null is the only signal this
    // function sends.
    val activeExtractorState = remember { mutableStateOf<HandheldArchiveExtractor?>(null) }
    var activeExtractor by activeExtractorState
    // Passed to the progress dialog so it can show freed bytes and deleted volumes for the
    // delete-as-you-go mode.
    val isRollingExtractionState = remember { mutableStateOf(false) }
    val isRollingExtraction by isRollingExtractionState

    // 实时从运行中的核心库加载已安装游戏列表
    val existingDosPathsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var existingDosPaths by existingDosPathsState
    // Runs once for the screen's lifetime on the IO dispatcher; when the loader fills the holder,
    // the item list recomputes and installed folders get their label.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            ExistingDosPathsLoader(context, existingDosPathsState).load()
        }
    }

    // 根据当前文件夹扫描压缩包
    val archiveGroups = remember(currentPath, isExtracting) {
        // Keyed on isExtracting as well, so the folder is rescanned when extraction starts and
        // again when it ends, picking up newly extracted files and removed volumes.
        val dir = File(currentPath)
        val groups = HandheldArchiveDetector.scanDirectory(dir)
        // Written during composition so the group list is also kept in detectedArchiveGroups.
        detectedArchiveGroups = groups
        groups
    }

    // 建立一个已识别并要隐藏的文件路径清单
    val filesInArchives = remember(archiveGroups) {
        // Every volume of every group, by absolute path; used to hide volume files that end in
        // .exe from the executable list.
        archiveGroups.flatMap { it.volumes }.map { it.file.absolutePath }.toSet()
    }

    // 列出当前目录下的项
    val fileItems = remember(currentPath, existingDosPaths, archiveGroups, filesInArchives) {
        // A folder that is missing or unreadable lists as empty through the null fallback.
        val dir = File(currentPath)
        // false sorts before true, so directories come first, then names ignoring case: ["b.txt",
        // "A", "c"] becomes ["A", "c", "b.txt"] when A and c are folders.
        val allFiles = (dir.listFiles()?.toList() ?: emptyList()).sortedWith(
            compareBy<File>({ !it.isDirectory }, { it.name.lowercase() })
        )
        
        // Item order is fixed: up entry, folders, archive groups, executables, then text and PDF
        // files; files of any other type are not listed.
        val items = mutableListOf<HandheldFileItem>()
        
        // 0. 返回上一级文件夹按钮置顶入口
        if (canNavigateUp(currentPath)) {
            // Its relativePath is a marker rather than a file path, and it is the only item with
            // that value.
            items.add(HandheldFileItem(
                relativePath = "nav:up",
                fileName = ".. (返回上一级)",
                description = "上级目录 · 点击返回",
                isDirectory = true,
                emptyList()
            ))
        }

        // 1. 首先收纳目录
        allFiles.filter { it.isDirectory }.forEach { file ->
            val hasExeIn = HandheldGameFolderScanner.findMainExeInFolder(file) != null
            // The DOS form of the folder is compared against the loaded library paths, not the
            // Android path.
            val dosPath = HandheldGameFolderScanner.toDosPath(file)
            // Only the needle is lowercased, so a match depends on the stored paths already being
            // lowercase. A folder counts as installed if any stored path contains its DOS path or
            // has its bare name as a whole path segment.
            val isInstalledGame = existingDosPaths.any { it.contains(dosPath.lowercase()) || hasPathSegment(it, file.name.lowercase()) }

            // Installed takes priority over having an executable, so a library folder is offered
            // for reconfiguration even when it holds an exe.
            val derivedDesc = when {
                isInstalledGame -> "已在游戏库 · 点击重新配置"
                hasExeIn -> "可导入游戏 · 点击开始配置"
                else -> "文件夹"
            }

            // Folders carry their absolute path, which onFileSelected receives as relativePath.
            items.add(HandheldFileItem(
                relativePath = file.absolutePath,
                fileName = file.name,
                description = derivedDesc,
                isDirectory = true,
                emptyList()
            ))
        }

        // 2. 接着收纳压缩包/分卷单元
        archiveGroups.forEach { group ->
            val desc = if (group.isMultiPart) {
                "共 ${group.volumeCount} 卷 · ${group.formattedTotalSize} · 点击解压"
            } else {
                "${group.format.displayName} · ${group.formattedTotalSize} · 点击解压"
            }
            // The "archive:" prefix on the main volume's path marks the entry as a group; a
            // multi-part set appears once under its base name rather than once per volume.
            items.add(HandheldFileItem(
                relativePath = "archive:${group.mainFile.absolutePath}",
                fileName = group.baseName,
                description = desc,
                isDirectory = false,
                emptyList()
            ))
        }

        // 3. 显示当前文件夹下已经解压出来的 .exe（排除已识别的压缩分卷，防止出现同名干扰重复项）
        allFiles.filter { !it.isDirectory && it.extension.equals("exe", true) && it.absolutePath !in filesInArchives }.forEach { file ->
            val isGameExe = HandheldGameFolderScanner.isLikelyGameExe(file)
            // Same rule as folders, with the exe's file name as the whole path segment.
            val dosPath = HandheldGameFolderScanner.toDosPath(file)
            // Matched against the same library paths as folders.
            val isInstalledExe = existingDosPaths.any { it.contains(dosPath.lowercase()) || hasPathSegment(it, file.name.lowercase()) }

            // As with folders, an installed executable is labelled for reconfiguration before the
            // likely-game check is considered.
            val desc = when {
                isInstalledExe -> "已在游戏库 · 点击重新配置"
                isGameExe -> "游戏主程序 · 点击开始配置"
                else -> "可执行程序"
            }
            // Executables are listed only when they are not volumes of a detected archive group.
            items.add(HandheldFileItem(
                relativePath = file.absolutePath,
                fileName = file.name,
                description = desc,
                isDirectory = false,
                emptyList()
            ))
        }

        // 4. 显示附加说明文档
        allFiles.filter { !it.isDirectory && (it.extension.equals("txt", true) || it.extension.equals("pdf", true)) }.forEach { file ->
            items.add(HandheldFileItem(
                relativePath = file.absolutePath,
                fileName = file.name,
                description = "文本说明",
                isDirectory = false,
                emptyList()
            ))
        }

        // An empty or unreadable folder yields just the up entry, or nothing at the top bound.
        items
    }

    // SAF 外部 DocumentTree 访问入口
    val safLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        onUriPicked(context, catalogEntries, currentPathState, existingDosPathsState, scope, activeCandidateState, selectedCatalogEntryState, isResolvingOnlineState, catalogRepository, runProfileRepo, availableProfilesState, selectedProfileIdState, storageRoot, archiveGroups, activeArchiveForStrategyState, uri)
    }

    // 物理返回键处理（当前未启用）
    BackHandler(enabled = false) {
        // Moves up one level until storageRoot is reached; a path with no parent jumps straight to
        // storageRoot.
        if (currentPath != storageRoot) {
            val parent = File(currentPath).parentFile
            currentPath = if (parent != null) {
                parent.absolutePath
            } else {
                storageRoot
            }
        } else {
            // At the root, the innermost open layer is closed first, in the order strategy dialog,
            // search, import panel, and only then onBack is called.
            if (!isExtracting) {
                if (activeExtractor != null) {
                    activeExtractor = null
                }
                when {
                    activeArchiveForStrategy != null -> {
                        activeArchiveForStrategy = null
                    }
                    isSearchingCatalog -> {
                        isSearchingCatalog = false
                    }
                    activeCandidate != null -> {
                        activeCandidate = null
                    }
                    else -> onBack()
                }
            }
        }
    }

    // Later children draw on top, so the dialogs follow the browser and the loading mask sits
    // above the progress dialog.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // 将绝对路径转为 /sdcard 形式显示在标题中
        val displayPath = currentPath
            .replace(storageRoot, "/sdcard") // 用 sdcard 代表内部存储根目录
            .replace("/storage/emulated/0", "/sdcard") // 美观表达绝对路径

        // For example "/storage/emulated/0/Download/WinNS" becomes "/sdcard/Download/WinNS" in the
        // title.
        val dynamicTitle = "选择游戏 ($displayPath)"

        // 核心混合文件管理器浏览器
        HandheldFileBrowser(
            title = dynamicTitle,
            path = displayPath,
            items = fileItems,
            grid = isGrid,
            onOpen = { file ->
                onFileSelected(storageRoot, archiveGroups, context, catalogEntries, currentPathState, activeArchiveForStrategyState, existingDosPathsState, scope, activeCandidateState, selectedCatalogEntryState, isResolvingOnlineState, catalogRepository, runProfileRepo, availableProfilesState, selectedProfileIdState, file.relativePath)
            },
            onBack = {
                navigateUpOrBack(storageRoot, onBack, currentPathState)
            },
            onHome = {
                toggleInitialDir(initialWinnsDir, storageRoot, currentPathState)
            },
            onToggleView = {
                isGrid = !isGrid
            },
            onLegacy = {
                safLauncher.launch(null)
            },
            quickLocations = quickLocations,
            onSelectQuickLocation = { newPath ->
                currentPath = newPath
            }
        )

        // 压缩包解压策略选择弹层
        activeArchiveForStrategy?.let { group ->
            if (!isExtracting) {
                // Queried again only when currentPath changes; a path StatFs rejects yields null
                // instead of an exception.
                val stat = remember(currentPath) {
                    try {
                        StatFs(currentPath)
                    } catch (_: Throwable) {
                        null
                    }
                }
                // Without StatFs data the dialog receives this fixed byte count as the free space.
                val availableBytes = stat?.availableBytes ?: 10_000_000_000L
                
                // Hidden while extraction runs, even though activeArchiveForStrategy may still
                // hold the group.
                HandheldArchiveStrategyDialog(
                    group = group,
                    availableBytes = availableBytes,
                    onStrategySelected = { strategy ->
                        startStrategyExtraction(group, scope, currentPathState, isRollingExtractionState, isExtractingState, activeArchiveForStrategyState, context, extractionProgressState, activeExtractorState, catalogEntries, existingDosPathsState, activeCandidateState, selectedCatalogEntryState, isResolvingOnlineState, catalogRepository, runProfileRepo, availableProfilesState, selectedProfileIdState, strategy)
                    },
                    onDismiss = {
                        activeArchiveForStrategy = null
                    }
                )
            }
        }

        // 压缩包解压进度显示（支持边解压边删除分卷实时进度回传 + 实时速率计算展示）
        if (isExtracting) {
            // The title falls back to a placeholder until a non-blank file name arrives;
            // remainingSeconds defaults to -1 while no estimate exists.
            HandheldExtractionProgressDialog(
                archiveName = extractionProgress?.currentFileName?.takeIf { it.isNotBlank() } ?: "正在准备解压...",
                percent = extractionProgress?.percent ?: 0f,
                currentFileName = extractionProgress?.currentFileName ?: "",
                extractedBytes = extractionProgress?.extractedBytes ?: 0L,
                totalArchiveBytes = extractionProgress?.totalArchiveBytes ?: 0L,
                freedBytes = extractionProgress?.freedBytes ?: 0L,
                deletedVolumesCount = extractionProgress?.deletedVolumesCount ?: 0,
                isRolling = isRollingExtraction,
                speedBytesPerSec = extractionProgress?.speedBytesPerSec ?: 0L,
                remainingSeconds = extractionProgress?.remainingSeconds ?: -1L,
                onCancel = {
                    cancelExtraction(context, activeExtractorState, isExtractingState)
                }
            )
        }

        // 正在启动专属容器的初始化进程蒙板
        if (isImporting) {
            // Shown while isImporting is true, covering the browser; the same flag hides the
            // import panel.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                HandheldLoadingIndicator()
                // The text is centered over the indicator in the same Box rather than placed below
                // it.
                Text("正在初始化专属容器...", modifier = Modifier.align(Alignment.Center), fontSize = 12.sp)
            }
        }

        // 配置面板
        val candidate = activeCandidate
        // Any of the three flags hides the panel without clearing the candidate, so it reappears
        // with its selections when they clear.
        if (candidate != null && !isSearchingCatalog && !isImporting && !isExtracting) {
            // For example, with profiles [a, b] and selectedProfileId null or unknown, profile a
            // is shown and used for import.
            val displayProfile = availableProfiles.find { it.profileId == selectedProfileId }
                ?: availableProfiles.firstOrNull()

            // The import call gets displayProfile, so the fallback profile is imported even if the
            // user never picked one.
            HandheldGameImportDialog(
                detectedGame = candidate,
                matchedCatalogGame = selectedCatalogEntry,
                availableProfiles = availableProfiles,
                selectedProfileId = displayProfile?.profileId,
                onProfileSelected = { profile ->
                    selectedProfileId = profile.profileId
                },
                onConfirmSource = {
                    isSearchingCatalog = true
                },
                onViewGameDetail = {
                    onViewDetail(onViewGameDetail, selectedCatalogEntryState)
                },
                onImport = {
                    onImportConfirmed(candidate, displayProfile, selectedCatalogEntryState, scope, isImportingState, context, catalogRepository, gameLibrary, onImportComplete, activeCandidateState)
                },
                onDismiss = {
                    activeCandidate = null
                },
                isOnlineResolving = isResolvingOnline
            )
        }

        // 搜索选择目录
        if (isSearchingCatalog) {
            // Local catalogEntries are always supplied; online search is offered only when a
            // repository exists.
            HandheldGameSearchSelectorDialog(
                catalogGames = catalogEntries,
                onSearchRequested = if (catalogRepository != null) {
                    { query: String ->
                        try {
                            // Asks for the first page of 30 results for the trimmed query; any
                            // failure returns an empty list instead of closing the dialog.
                            catalogRepository.getCatalogPage(1, 30, null, query.trim(), null).entries
                        } catch (_: Throwable) {
                            emptyList()
                        }
                    }
                } else null,
                onGameSelected = { entry ->
                    onCatalogEntryPicked(scope, selectedCatalogEntryState, isSearchingCatalogState, runProfileRepo, availableProfilesState, selectedProfileIdState, entry)
                },
                onCancel = {
                    isSearchingCatalog = false
                }
            )
        }
    }
}
