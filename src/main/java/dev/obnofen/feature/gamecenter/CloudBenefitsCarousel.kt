/*
 * Renders a full-screen, D-pad navigable pager of cloud benefit slides with an overlaid footer,
 * and builds the pager's localized copy from string resources. CloudBenefitsCarousel owns the
 * pager state and a shared userInteracted flag. Drags, key presses, indicator taps, the CTA, and a
 * window focus loss after focus was once seen all set that flag. Nothing here clears it, so once
 * it is set the autoplay loop is cancelled for the rest of the composable's life. Page count, keys
 * and page order come from CloudBenefitsPagerModel, while slide text is read from the copy object
 * by page index. Focus moves between the carousel surface and the footer CTA through two shared
 * FocusRequesters, and left can hand focus to an outer rail.
 */
package dev.obnofen.feature.gamecenter

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.LocalReduceMotion

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Full-bleed carousel of cloud benefit slides with a footer holding page
 * indicators, a controller hint and a call-to-action button.
 *
 * Autoplay stops when reduce motion is on, the window loses focus or the user
 * interacts with the carousel.
 */
@Composable
fun CloudBenefitsCarousel(
    copy: CloudBenefitsCarouselCopy,
    onCta: () -> Unit,
    onBack: () -> Unit,
    onReturnToRail: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    requestInitialFocus: Boolean = true,
    autoAdvanceIntervalMillis: Long = 6000L,
) {
    // Zero or a negative interval throws IllegalArgumentException during composition, before any
    // effect starts.
    require(autoAdvanceIntervalMillis > 0) { "Auto-advance interval must be positive" }

    val reduceMotion = LocalReduceMotion.current
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // The page count comes from the model, not from copy.slides. The slides list must therefore
    // have an entry for every index of slideOrder, or the pager's copy.slides[page] lookup fails.
    val pagerState = rememberPagerState(
        pageCount = { CloudBenefitsPagerModel.slideOrder.size },
    )
    val carouselFocusRequester = remember { FocusRequester() }
    val ctaFocusRequester = remember { FocusRequester() }
    val coroutineScope = rememberCoroutineScope()
    // A single flag shared by every input path. It is also a key of the autoplay effect, so
    // flipping it to true cancels the running loop.
    val userInteracted = remember { mutableStateOf(false) }
    // Set once the window has had focus, so only a later loss of focus stops autoplay.
    val windowFocusSeen = remember { mutableStateOf(false) }
    // This is true only while a pointer drag on the pager is in progress. Key and indicator
    // navigation do not set it.
    val isDragged by pagerState.interactionSource.collectIsDraggedAsState()

    // Keyed on the flag, so focus is requested again whenever requestInitialFocus changes to true.
    // The effect runs after composition, when the Surface's focusRequester modifier is already
    // attached.
    LaunchedEffect(requestInitialFocus) {
        if (requestInitialFocus) {
            carouselFocusRequester.requestFocus()
        }
    }

    // Any drag counts as a manual interaction and stops autoplay.
    LaunchedEffect(isDragged) {
        if (isDragged) {
            userInteracted.value = true
        }
    }

    // Suppose the window starts unfocused. windowFocusSeen is still false, so nothing is marked.
    // After the window gains focus, windowFocusSeen becomes true, and a later loss of focus sets
    // userInteracted.
    LaunchedEffect(windowFocused) {
        if (windowFocused) {
            windowFocusSeen.value = true
        } else if (windowFocusSeen.value) {
            // Treat focus loss as a manual interaction so autoplay stays stopped.
            userInteracted.value = true
        }
    }

    // Any change to these keys cancels the running loop and starts a new one. That is how reduce
    // motion, interaction and focus changes stop autoplay mid-delay.
    LaunchedEffect(
        reduceMotion,
        userInteracted.value,
        windowFocused,
        autoAdvanceIntervalMillis,
    ) {
        // Returning early leaves no loop running until one of the keys changes again.
        if (reduceMotion || userInteracted.value || !windowFocused) return@LaunchedEffect

        // The loop never exits on its own. It ends only by cancellation, either from a key change
        // or when the composable leaves composition.
        while (true) {
            delay(autoAdvanceIntervalMillis)
            // A scroll already in progress, such as a drag or an animation launched by another
            // path, is left alone for this tick. The next attempt comes one full interval later,
            // for example 6000 ms with the default.
            if (!pagerState.isScrollInProgress) {
                pagerState.animateScrollToPage(
                    CloudBenefitsPagerModel.nextAutomaticPage(pagerState.currentPage),
                )
            }
        }
    }

    // Local helper shared by the left and right key branches. It marks interaction before
    // computing the target, so autoplay stops even when the page does not change.
    fun moveManually(delta: Int) {
        userInteracted.value = true
        val target = CloudBenefitsPagerModel.moveManually(pagerState.currentPage, delta)
        // When the model returns the current page for this delta, no animation coroutine is
        // launched.
        if (target != pagerState.currentPage) {
            coroutineScope.launch { pagerState.animateScrollToPage(target) }
        }
    }

    // The handler is rebuilt only when these keys change. It also captures remembered values, the
    // focus requesters and userInteracted, which stay the same across recompositions.
    val onCarouselKeyEvent: (KeyEvent) -> Boolean = remember(pagerState, onReturnToRail, coroutineScope, onBack) {
        handler@{ keyEvent ->
            if (keyEvent.type != KeyEventType.KeyDown) return@handler false
            when {
                // Both the Compose key and the native key code are checked, so a D-pad left is
                // caught either way. When a rail callback exists, left hands control to the rail
                // instead of paging back.
                keyEvent.key == Key.DirectionLeft || keyEvent.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (onReturnToRail != null) {
                        onReturnToRail()
                    } else {
                        moveManually(-1)
                    }
                    true
                }
                // Right always pages forward through moveManually, which also stops autoplay.
                keyEvent.key == Key.DirectionRight || keyEvent.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                    moveManually(1)
                    true
                }
                // Up moves focus to the footer CTA. The CTA's own handler sends up back to this
                // surface.
                keyEvent.key == Key.DirectionUp || keyEvent.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                    ctaFocusRequester.requestFocus()
                    true
                }
                // Back is consumed here and forwarded to onBack, so it does not propagate further.
                keyEvent.key == Key.Back -> {
                    onBack()
                    true
                }
                // Other keys, including DPAD_DOWN, are left to the default focus handling.
                else -> false
            }
        }
    }

    // focusRequester comes before focusable so the requester binds to this surface's focus target.
    // onKeyEvent then receives keys while this surface holds focus.
    Surface(
        modifier = modifier
            .fillMaxSize()
            .focusRequester(carouselFocusRequester)
            .focusable()
            .testTag("game-center-cloud-benefits-carousel")
            .onKeyEvent(onCarouselKeyEvent),
        shape = CutCornerShape(
            topStart = 18.dp,
            topEnd = 0.dp,
            bottomEnd = 18.dp,
            bottomStart = 0.dp,
        ),
        color = Color(0xFF070B12),
        contentColor = Color.White,
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Pages are keyed by the model's slideOrder entries, which must be distinct per page.
            // The content is taken from copy.slides by position.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("game-center-cloud-benefits-pager"),
                key = { CloudBenefitsPagerModel.slideOrder[it] },
            ) { page ->
                CloudBenefitSlide(
                    slide = copy.slides[page],
                    sectionLabel = copy.sectionLabel,
                    modifier = Modifier.fillMaxSize(),
                )
            }

            // The footer is drawn over the bottom of the pager. Each slide's text column keeps a
            // large bottom padding so its text stays clear of it. Indicator taps and the CTA both
            // mark interaction before acting.
            CloudBenefitsFooter(
                copy = copy,
                selectedPage = pagerState.currentPage,
                onPageSelected = { index ->
                    userInteracted.value = true
                    coroutineScope.launch { pagerState.animateScrollToPage(index) }
                },
                onCta = {
                    userInteracted.value = true
                    onCta()
                },
                ctaFocusRequester = ctaFocusRequester,
                carouselFocusRequester = carouselFocusRequester,
                onReturnToRail = onReturnToRail,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(),
            )
        }
    }
}


/**
 * Builds the carousel copy from string resources. The first slide uses the
 * Baidu wording when [destination] is [GameCenterDestination.BAIDU_SELF_STORED].
 */
@Composable
fun localizedCloudBenefitsCopy(
    ctaLabel: String,
    destination: GameCenterDestination = GameCenterDestination.UPLOADED_GAMES,
    membershipStatusPending: Boolean = false,
): CloudBenefitsCarouselCopy {
    // When membership status is pending, the section label shown on every slide becomes the
    // pending text.
    val sectionLabel = stringResource(
        if (membershipStatusPending) {
            R.string.game_center_cloud_benefits_status_pending
        } else {
            R.string.game_center_cloud_benefits_section
        },
    )
    // The pager reads this list by index, so its order decides which slide appears on each page.
    // For the BAIDU_SELF_STORED destination, only the first slide's eyebrow, title and body
    // switch; its image description stays the same. SPEED is the only slide built with a footnote.
    val slides = listOf(
        CloudBenefitSlideCopy(
            id = CloudBenefitSlideId.SPACE,
            eyebrow = stringResource(
                if (destination == GameCenterDestination.BAIDU_SELF_STORED) {
                    R.string.game_center_cloud_benefit_baidu_files_eyebrow
                } else {
                    R.string.game_center_cloud_benefit_space_eyebrow
                },
            ),
            title = stringResource(
                if (destination == GameCenterDestination.BAIDU_SELF_STORED) {
                    R.string.game_center_cloud_benefit_baidu_files_title
                } else {
                    R.string.game_center_cloud_benefit_space_title
                },
            ),
            body = stringResource(
                if (destination == GameCenterDestination.BAIDU_SELF_STORED) {
                    R.string.game_center_cloud_benefit_baidu_files_body
                } else {
                    R.string.game_center_cloud_benefit_space_body
                },
            ),
            imageContentDescription = stringResource(R.string.game_center_cloud_benefit_space_image),
        ),
        CloudBenefitSlideCopy(
            id = CloudBenefitSlideId.SPEED,
            eyebrow = stringResource(R.string.game_center_cloud_benefit_speed_eyebrow),
            title = stringResource(R.string.game_center_cloud_benefit_speed_title),
            body = stringResource(R.string.game_center_cloud_benefit_speed_body),
            footnote = stringResource(R.string.game_center_cloud_benefit_speed_note),
            imageContentDescription = stringResource(R.string.game_center_cloud_benefit_speed_image),
        ),
        CloudBenefitSlideCopy(
            id = CloudBenefitSlideId.RESUME,
            eyebrow = stringResource(R.string.game_center_cloud_benefit_resume_eyebrow),
            title = stringResource(R.string.game_center_cloud_benefit_resume_title),
            body = stringResource(R.string.game_center_cloud_benefit_resume_body),
            imageContentDescription = stringResource(R.string.game_center_cloud_benefit_resume_image),
        ),
        CloudBenefitSlideCopy(
            id = CloudBenefitSlideId.VERIFY,
            eyebrow = stringResource(R.string.game_center_cloud_benefit_verify_eyebrow),
            title = stringResource(R.string.game_center_cloud_benefit_verify_title),
            body = stringResource(R.string.game_center_cloud_benefit_verify_body),
            imageContentDescription = stringResource(R.string.game_center_cloud_benefit_verify_image),
        ),
        CloudBenefitSlideCopy(
            id = CloudBenefitSlideId.SAVES,
            eyebrow = stringResource(R.string.game_center_cloud_benefit_saves_eyebrow),
            title = stringResource(R.string.game_center_cloud_benefit_saves_title),
            body = stringResource(R.string.game_center_cloud_benefit_saves_body),
            imageContentDescription = stringResource(R.string.game_center_cloud_benefit_saves_image),
        ),
    )
    // ctaLabel is passed through unchanged from the caller. The remaining strings are resolved
    // here, so this function must run inside composition.
    return CloudBenefitsCarouselCopy(
        sectionLabel = sectionLabel,
        slides = slides,
        ctaLabel = ctaLabel,
        controllerHint = stringResource(R.string.game_center_cloud_benefits_controller_hint),
    )
}

/**
 * Footer row containing, from start to end, the page indicators, the controller hint and the CTA.
 * Its two focus requesters are owned by the carousel.
 */
@Composable
private fun CloudBenefitsFooter(
    copy: CloudBenefitsCarouselCopy,
    selectedPage: Int,
    onPageSelected: (Int) -> Unit,
    onCta: () -> Unit,
    ctaFocusRequester: FocusRequester,
    carouselFocusRequester: FocusRequester,
    onReturnToRail: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // A vertical gradient from transparent fades the footer into the slide image behind it.
    Row(
        modifier = modifier
            .background(
                Brush.verticalGradient(
                    listOf(Color.Transparent, Color(0xF2070B12)),
                ),
            )
            .padding(horizontal = 28.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Indicators are built from slideOrder indices, so their count always matches the pager's
        // page count.
        Row(
            modifier = Modifier.testTag("game-center-cloud-benefits-indicators"),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each indicator has a 28 dp circular tap target. The target is clipped before
            // clickable so the press feedback stays inside the circle.
            CloudBenefitsPagerModel.slideOrder.indices.forEach { index ->
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .clickable { onPageSelected(index) }
                        .testTag("game-center-cloud-benefits-indicator-$index"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The selected page shows a pill 18 dp wide with the accent color. Other pages
                    // show a 7 dp pill.
                    Box(
                        modifier = Modifier
                            .width(if (selectedPage == index) 18.dp else 7.dp)
                            .height(4.dp)
                            .clip(CircleShape)
                            .background(
                                if (selectedPage == index) {
                                    SwitchStoreColors.accent
                                } else {
                                    Color(0x6699A9B9)
                                },
                            ),
                    )
                }
            }
        }

        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the hint all width left over by the indicators and the CTA. This pushes
        // the button to the end; a long hint is cut to one line with an ellipsis.
        Text(
            copy.controllerHint,
            modifier = Modifier
                .weight(1f)
                .testTag("game-center-cloud-benefits-controller-hint"),
            color = Color(0xFF9DAABA),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        // The CTA width is held between 124 and 220 dp whatever the label length.
        HandheldButton(
            text = copy.ctaLabel,
            onClick = onCta,
            modifier = Modifier
                .widthIn(min = 124.dp, max = 220.dp)
                .focusRequester(ctaFocusRequester)
                .testTag("game-center-cloud-benefits-cta")
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Preview handling sees keys before the button's own handling. Keys that
                    // return false, such as down and right, fall through to it.
                    when {
                        keyEvent.key == Key.DirectionLeft ||
                            keyEvent.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                            // Left is consumed even when there is no rail callback, so in that
                            // case it does nothing on the CTA.
                            onReturnToRail?.invoke()
                            true
                        }
                        // Up returns focus to the carousel surface, mirroring how the carousel's
                        // up key moves focus to the CTA.
                        keyEvent.key == Key.DirectionUp ||
                            keyEvent.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                            carouselFocusRequester.requestFocus()
                            true
                        }
                        else -> false
                    }
                },
        )
    }
}

/**
 * One full-bleed slide built from three layers: a cropped image, two darkening scrims, and a text
 * column on the start side.
 */
@Composable
private fun CloudBenefitSlide(
    slide: CloudBenefitSlideCopy,
    sectionLabel: String,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier.testTag("game-center-cloud-benefit-slide-${slide.id.tagSuffix}"),
    ) {
        // Compact mode applies below 390 dp of available height. It tightens padding, spacing,
        // type scale and line heights throughout the column.
        val compactHeight = maxHeight < 390.dp
        Image(
            painter = painterResource(slide.id.imageRes),
            contentDescription = slide.imageContentDescription,
            modifier = Modifier
                .fillMaxSize()
                .testTag("game-center-cloud-benefit-image-${slide.id.tagSuffix}"),
            contentScale = ContentScale.Crop,
        )
        // The horizontal scrim is darkest at the start edge, where the text sits, and fades toward
        // the end.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        0f to Color(0xFA070B12),
                        0.43f to Color(0xE6070B12),
                        0.72f to Color(0x55070B12),
                        1f to Color(0x11070B12),
                    ),
                ),
        )
        // The vertical scrim darkens the bottom, behind the overlaid footer.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color(0x22000000),
                        0.58f to Color.Transparent,
                        1f to Color(0xE6070B12),
                    ),
                ),
        )
        // The column width is a fraction of the slide, then capped. For example, a 1000 dp wide,
        // non-compact slide gives 0.52 × 1000 = 520 dp, while 1400 dp gives 728 dp, capped at 620.
        // Padding is applied inside that width.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(if (compactHeight) 0.59f else 0.52f)
                .widthIn(max = 620.dp)
                .padding(
                    start = if (compactHeight) 22.dp else 32.dp,
                    top = if (compactHeight) 18.dp else 26.dp,
                    end = 18.dp,
                    bottom = if (compactHeight) 76.dp else 94.dp,
                ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                sectionLabel,
                modifier = Modifier.testTag("game-center-cloud-benefits-section-label"),
                color = Color(0xFF74E8FF),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.1.sp,
                maxLines = 1,
            )
            Spacer(Modifier.height(if (compactHeight) 7.dp else 10.dp))
            Text(
                slide.eyebrow,
                modifier = Modifier.testTag("game-center-cloud-benefit-eyebrow-${slide.id.tagSuffix}"),
                color = Color(0xFFBDB3FF),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(if (compactHeight) 5.dp else 8.dp))
            Text(
                slide.title,
                modifier = Modifier.testTag("game-center-cloud-benefit-title-${slide.id.tagSuffix}"),
                style = if (compactHeight) {
                    MaterialTheme.typography.headlineSmall
                } else {
                    MaterialTheme.typography.headlineMedium
                },
                fontWeight = FontWeight.Black,
                lineHeight = if (compactHeight) 29.sp else 37.sp,
                color = Color.White,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(if (compactHeight) 6.dp else 10.dp))
            // When a footnote follows, the body is limited to three lines instead of four, leaving
            // room for the footnote.
            Text(
                slide.body,
                modifier = Modifier.testTag("game-center-cloud-benefit-body-${slide.id.tagSuffix}"),
                style = if (compactHeight) {
                    MaterialTheme.typography.bodySmall
                } else {
                    MaterialTheme.typography.bodyMedium
                },
                color = Color(0xFFD7E0EA),
                lineHeight = if (compactHeight) 17.sp else 21.sp,
                maxLines = if (slide.footnote == null) 4 else 3,
                overflow = TextOverflow.Ellipsis,
            )
            // The spacer and footnote are composed only when the slide has a footnote. Of the
            // slides built here, that is only SPEED.
            slide.footnote?.let { footnote ->
                Spacer(Modifier.height(if (compactHeight) 4.dp else 7.dp))
                Text(
                    footnote,
                    modifier = Modifier.testTag("game-center-cloud-benefit-footnote-${slide.id.tagSuffix}"),
                    color = Color(0xFFA7B3C1),
                    style = MaterialTheme.typography.labelSmall,
                    lineHeight = 14.sp,
                    maxLines = if (compactHeight) 2 else 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Lowercased enum name used in test tags, for example SPACE gives "space".
 */
private val CloudBenefitSlideId.tagSuffix: String
    get() = name.lowercase()

/**
 * The when covers every constant with no else branch. Adding a CloudBenefitSlideId constant
 * therefore fails to compile until it gets an image here.
 */
private val CloudBenefitSlideId.imageRes: Int
    get() = when (this) {
        CloudBenefitSlideId.SPACE -> R.drawable.winns_cloud_benefit_space_v1
        CloudBenefitSlideId.SPEED -> R.drawable.winns_cloud_benefit_speed_v1
        CloudBenefitSlideId.RESUME -> R.drawable.winns_cloud_benefit_resume_v1
        CloudBenefitSlideId.VERIFY -> R.drawable.winns_cloud_benefit_verify_v1
        CloudBenefitSlideId.SAVES -> R.drawable.winns_cloud_benefit_saves_v1
    }
