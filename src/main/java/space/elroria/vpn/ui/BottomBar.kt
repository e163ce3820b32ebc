/*
 * Renders a row of route-keyed navigation buttons inside a floating rounded bar and reports taps
 * back to the caller by route. BottomBar finds the item whose route equals current, draws a
 * sliding highlight under it, and lays out one BarButton per item in equal-width segments. The
 * composables keep no selection state of their own: the caller owns current and must pass a new
 * value after onSelect before the highlight and colors move. Only animation state and each
 * button's interaction source are remembered.
 */
package space.elroria.vpn.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.elroria.vpn.ui.theme.accentSoft
import space.elroria.vpn.ui.theme.ease
import space.elroria.vpn.ui.theme.textMain
import space.elroria.vpn.ui.theme.textMuted

/**
 * A 50 percent corner radius makes both ends fully round at any size, so the same value suits the
 * whole bar and the narrower highlight.
 */
private val BarShape = RoundedCornerShape(50)
private val PillShape = RoundedCornerShape(50)

/**
 * Floating bottom navigation.
 *
 * - Floating pill inset 20 dp horizontally, 6 dp from the top and 12 dp
 *   from the bottom (past navigation bars).
 * - 64 dp high. Translucent dark background with a faint white vertical
 *   gradient, 1 dp white hairline border and an 18 dp drop shadow.
 * - Inside: 6 dp padding, segments spread equally; an animated pill
 *   (spring, damping = 1.0) slides under the currently selected segment.
 * - Icons animate between `textMuted` and `accentSoft`; labels animate
 *   between `textMuted` and `textMain`, both over 220 ms with the shared
 *   `ease` curve.
 */
@Composable
fun BottomBar(
    items: List<BarItem>,
    current: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Gives -1 when no item's route matches current, and then no highlight is drawn. If routes
    // repeat, the highlight sits under the first match, while every matching button still shows
    // selected colors.
    val selectedIndex = items.indexOfFirst { it.route == current }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(start = 20.dp, end = 20.dp, top = 6.dp, bottom = 12.dp),
    ) {
        // The pill background + animated selection.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .shadow(
                    elevation = 18.dp,
                    shape = BarShape,
                    ambientColor = Color(0x66000000),
                    spotColor = Color(0x99000000),
                )
                .clip(BarShape)
                .background(Color(0xE0101A30))
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0x14FFFFFF),
                            Color(0x03FFFFFF),
                            Color(0x00FFFFFF),
                        ),
                    ),
                )
                .border(BorderStroke(1.dp, Color(0x1FFFFFFF)), BarShape)
                .padding(6.dp),
        ) {
            // maxWidth is measured inside the 6 dp padding, so the segments tile the padded area
            // exactly. coerceAtLeast(1) keeps an empty list from dividing by zero. For example, a
            // 300 dp content width with 3 items gives 100 dp segments.
            val segmentWidth = maxWidth / items.size.coerceAtLeast(1)
            // Spring-driven horizontal indicator
            if (selectedIndex >= 0) {
                // The offset is the selected index times the segment width. Selecting index 2 of
                // the 100 dp example sends the highlight to 200 dp, and the spring carries it
                // there from wherever it currently sits.
                val xOffset by animateDpAsState(
                    targetValue = segmentWidth * selectedIndex,
                    animationSpec = spring(
                        dampingRatio = Spring.DampingRatioNoBouncy,
                        stiffness = 500f,
                    ),
                    label = "barPill",
                )
                // The highlight is declared before the Row, so it is drawn beneath the buttons.
                // Its width matches one weighted segment, which keeps it aligned with a button's
                // slot.
                Box(
                    modifier = Modifier
                        .offset(x = xOffset)
                        .width(segmentWidth)
                        .fillMaxHeight()
                        .clip(PillShape)
                        .background(Color(0x1AFFFFFF))
                        .border(BorderStroke(1.dp, Color(0x0FFFFFFF)), PillShape),
                )
            }

            // Segments
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Selection is worked out per item from the route rather than from selectedIndex,
                // which is why duplicate routes can light up more than one button.
                items.forEach { item ->
                    val selected = item.route == current
                    // Each tap passes the item's route to onSelect, even when that item is already
                    // selected.
                    BarButton(
                        item = item,
                        selected = selected,
                        onClick = { onSelect(item.route) },
                    )
                }
            }
        }
    }
}

/**
 * Placing one equal-weight column per item in the bar's Row is what makes the segment widths match
 * the highlight width computed in BottomBar.
 */
@Composable
private fun RowScope.BarButton(
    item: BarItem,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Both color animations start from the current color whenever selected flips, so a quick
    // change of selection blends smoothly rather than jumping.
    val iconColor by animateColorAsState(
        targetValue = if (selected) accentSoft else textMuted,
        animationSpec = tween(220, easing = ease),
        label = "barIcon",
    )
    val labelColor by animateColorAsState(
        targetValue = if (selected) textMain else textMuted,
        animationSpec = tween(220, easing = ease),
        label = "barText",
    )
    // indication = null turns off the tap ripple, which leaves the sliding highlight as the only
    // feedback on selection.
    val interaction = remember { MutableInteractionSource() }

    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .clip(PillShape)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Only the 23 dp icon and the label take up height here. Arrangement.Center centres them
        // as a group within the 64 dp bar.
        Icon(
            imageVector = item.icon,
            contentDescription = null,
            tint = iconColor,
            modifier = Modifier.size(23.dp),
        )
        // This keeps a small fixed gap between the icon and the single-line label.
        Spacer(Modifier.height(2.dp))
        // Single-line label, ellipsized when the segment is too narrow.
        Text(
            text = item.title,
            fontSize = 11.sp,
            lineHeight = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            color = labelColor,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
