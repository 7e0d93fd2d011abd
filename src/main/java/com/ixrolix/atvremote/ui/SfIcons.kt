/*
 * Builds a fixed set of white Compose vector icons, each as a lazily created ImageVector. Every
 * icon property gets a builder from the private builder helper, adds one or more paths made with
 * PathBuilder, and calls build once on first access. All icons share one white brush. Paths are
 * painted in the order they are added, so later paths cover earlier ones. Coordinates are in a
 * 0–100 viewport regardless of the 24dp display size.
 */
package com.ixrolix.atvremote.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Icons in an SF Symbols style, drawn on a 100×100 viewport. Most glyphs are
 * white strokes with round line caps and joins; a few parts (play/pause bars,
 * speaker body, dots) are white fills.
 */
object SfIcons {

    /**
     * Shared by every path below. It is declared first, so it is already set when any lazy icon
     * body later reads it.
     */
    private val w = SolidColor(Color.White)

    /**
     * The ring is one large arc of radius 32 from (36.5,25) to (63.5,25) with sweep false. It runs
     * down the left side, under the bottom and up the right, with its centre near (50,54). This
     * leaves a 27-unit gap at the top.
     */
    val SkipBack10: ImageVector by lazy {
        val b = builder("SkipBack10")
        val r = StrokeCap.Round; val j = StrokeJoin.Round
        b.addPath(
            PathBuilder().apply {
                moveTo(36.5f, 25f); arcTo(32f, 32f, 0f, true, false, 63.5f, 25f)
            }.nodes, stroke = w, strokeLineWidth = 6.5f, strokeLineCap = r,
        )
        // Filled triangle whose tip at x=24 points left, off the ring's left end, so the ring
        // reads as turning counterclockwise.
        b.addPath(PathBuilder().apply { moveTo(40f, 14f); lineTo(24f, 24.5f); lineTo(40f, 35f); close() }.nodes, fill = w, strokeLineJoin = j)
        b.addPath(
            PathBuilder().apply {
                // Digit "1": a flag from (38,51.5) up to (43,47), then the stem down to y=65. The
                // second moveTo starts a new subpath, so flag and stem each get round caps instead
                // of a join.
                moveTo(38f, 51.5f); lineTo(43f, 47f); moveTo(43f, 47f); lineTo(43f, 65f)
            }.nodes, stroke = w, strokeLineWidth = 5.5f, strokeLineCap = r,
        )
        b.addPath(
            PathBuilder().apply {
                // Digit "0": two half-ellipse arcs (rx 6.5, ry 9) between top (58,47) and bottom
                // (58,65). The chord of 18 equals 2·ry, so each arc is exactly half and the oval
                // centres on (58,56).
                moveTo(58f, 47f); arcTo(6.5f, 9f, 0f, false, true, 58f, 65f)
                arcTo(6.5f, 9f, 0f, false, true, 58f, 47f); close()
            }.nodes, stroke = w, strokeLineWidth = 5.5f,
        )
        b.build()
    }

    /**
     * Mirror of SkipBack10 about x=50: the ring starts at the right end with sweep true, and the
     * arrow tip sits at x=76. The "10" uses the same coordinates, so the digits are not mirrored.
     */
    val SkipForward10: ImageVector by lazy {
        val b = builder("SkipForward10")
        val r = StrokeCap.Round; val j = StrokeJoin.Round
        b.addPath(
            PathBuilder().apply {
                moveTo(63.5f, 25f); arcTo(32f, 32f, 0f, true, true, 36.5f, 25f)
            }.nodes, stroke = w, strokeLineWidth = 6.5f, strokeLineCap = r,
        )
        b.addPath(PathBuilder().apply { moveTo(60f, 14f); lineTo(76f, 24.5f); lineTo(60f, 35f); close() }.nodes, fill = w, strokeLineJoin = j)
        b.addPath(
            PathBuilder().apply {
                moveTo(38f, 51.5f); lineTo(43f, 47f); moveTo(43f, 47f); lineTo(43f, 65f)
            }.nodes, stroke = w, strokeLineWidth = 5.5f, strokeLineCap = r,
        )
        b.addPath(
            PathBuilder().apply {
                moveTo(58f, 47f); arcTo(6.5f, 9f, 0f, false, true, 58f, 65f)
                arcTo(6.5f, 9f, 0f, false, true, 58f, 47f); close()
            }.nodes, stroke = w, strokeLineWidth = 5.5f,
        )
        b.build()
    }

    val InfoCircle: ImageVector by lazy {
        val b = builder("InfoCircle")
        val r = StrokeCap.Round
        b.addPath(
            PathBuilder().apply {
                // Two half circles of radius 34 around (50,50). A single arcTo whose start and end
                // points coincide would draw nothing.
                moveTo(16f, 50f); arcTo(34f, 34f, 0f, true, true, 84f, 50f)
                arcTo(34f, 34f, 0f, true, true, 16f, 50f); close()
            }.nodes, stroke = w, strokeLineWidth = 6f,
        )
        b.addPath(
            PathBuilder().apply {
                // Filled dot of radius 4.5 centred at (50,33.5), built from two half arcs like the
                // ring.
                moveTo(45.5f, 33.5f); arcTo(4.5f, 4.5f, 0f, true, true, 54.5f, 33.5f)
                arcTo(4.5f, 4.5f, 0f, true, true, 45.5f, 33.5f); close()
            }.nodes, fill = w,
        )
        // Round caps add 3.5 units, half of the width of 7, beyond each end, so the stem covers
        // about y 42.5–71.5.
        b.addPath(
            PathBuilder().apply { moveTo(50f, 46f); lineTo(50f, 68f) }.nodes,
            stroke = w, strokeLineWidth = 7f, strokeLineCap = r,
        )
        b.build()
    }

    val Captions: ImageVector by lazy {
        val b = builder("Captions")
        val r = StrokeCap.Round; val j = StrokeJoin.Round
        b.addPath(
            PathBuilder().apply {
                // Rounded frame from x 14–86 and y 28–72. Each arcTo turns a corner with a quarter
                // circle of radius 10, for example (76,28) to (86,38).
                moveTo(24f, 28f); lineTo(76f, 28f); arcTo(10f, 10f, 0f, false, true, 86f, 38f)
                lineTo(86f, 62f); arcTo(10f, 10f, 0f, false, true, 76f, 72f); lineTo(24f, 72f)
                arcTo(10f, 10f, 0f, false, true, 14f, 62f); lineTo(14f, 38f)
                arcTo(10f, 10f, 0f, false, true, 24f, 28f); close()
            }.nodes, stroke = w, strokeLineWidth = 6f, strokeLineCap = r, strokeLineJoin = j,
        )
        b.addPath(
            PathBuilder().apply {
                // Two rows of caption lines, each split by an 8-unit gap: short then long on the
                // first row, long then short on the second.
                moveTo(26f, 45f); lineTo(38f, 45f); moveTo(46f, 45f); lineTo(74f, 45f)
                moveTo(26f, 57f); lineTo(54f, 57f); moveTo(62f, 57f); lineTo(74f, 57f)
            }.nodes, stroke = w, strokeLineWidth = 6f, strokeLineCap = r,
        )
        b.build()
    }

    val Mic: ImageVector by lazy {
        val b = builder("Mic")
        val r = StrokeCap.Round
        b.addPath(
            PathBuilder().apply {
                // Capsule 20 wide. Each end is a half circle of radius 10 whose chord equals the
                // diameter, so the body spans y 14–58.
                moveTo(40f, 24f); arcTo(10f, 10f, 0f, false, true, 60f, 24f)
                lineTo(60f, 48f); arcTo(10f, 10f, 0f, false, true, 40f, 48f); close()
            }.nodes, fill = w,
        )
        b.addPath(
            PathBuilder().apply {
                // A half circle of radius 22 centred at (50,46), with sweep false so it bows
                // downward. Its lowest point is y=68, where the stand stem begins.
                moveTo(28f, 46f); arcTo(22f, 22f, 0f, false, false, 72f, 46f)
            }.nodes, stroke = w, strokeLineWidth = 7f, strokeLineCap = r,
        )
        b.addPath(
            PathBuilder().apply { moveTo(50f, 68f); lineTo(50f, 80f) }.nodes,
            stroke = w, strokeLineWidth = 7f, strokeLineCap = r,
        )
        b.build()
    }

    val ChevronUpThin: ImageVector by lazy {
        // Apex at (50,38), with each arm reaching 22 units out and down.
        val b = builder("ChevronUpThin")
        b.addPath(
            PathBuilder().apply { moveTo(28f, 60f); lineTo(50f, 38f); lineTo(72f, 60f) }.nodes,
            stroke = w, strokeLineWidth = 8f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
        )
        b.build()
    }

    /**
     * Every icon goes through here: 24dp default size over a 100×100 viewport, so one unit is
     * 0.24dp. autoMirror makes Compose flip the icon in right-to-left layouts, and only
     * ChevronBackward passes true.
     */
    private fun builder(name: String, autoMirror: Boolean = false): ImageVector.Builder =
        ImageVector.Builder(name, 24.dp, 24.dp, 100f, 100f, autoMirror = autoMirror)

    val ChevronBackward: ImageVector by lazy {
        // Apex at x=33 pointing left. It is built with autoMirror, so it points right in RTL
        // layouts.
        val b = builder("ChevronBackward", autoMirror = true)
        val round = StrokeCap.Round; val roundJoin = StrokeJoin.Round
        b.addPath(
            PathBuilder().apply { moveTo(61f, 21f); lineTo(33f, 50f); lineTo(61f, 79f) }.nodes,
            stroke = w, strokeLineWidth = 10f, strokeLineCap = round, strokeLineJoin = roundJoin,
        )
        b.build()
    }

    val ChevronDown: ImageVector by lazy {
        // Apex at (50,62). Its stroke of 11 is the heaviest of the chevrons.
        val b = builder("ChevronDown")
        val round = StrokeCap.Round; val roundJoin = StrokeJoin.Round
        b.addPath(
            PathBuilder().apply { moveTo(26f, 38f); lineTo(50f, 62f); lineTo(74f, 38f) }.nodes,
            stroke = w, strokeLineWidth = 11f, strokeLineCap = round, strokeLineJoin = roundJoin,
        )
        b.build()
    }

    /** tv */
    val Tv: ImageVector by lazy {
        val b = builder("Tv")
        val round = StrokeCap.Round; val roundJoin = StrokeJoin.Round
        b.addPath(
            PathBuilder().apply {
                // Screen outline from x 13–87 and y 24–70 with corner radius 9.
                moveTo(22f, 24f); lineTo(78f, 24f); arcTo(9f, 9f, 0f, false, true, 87f, 33f)
                lineTo(87f, 61f); arcTo(9f, 9f, 0f, false, true, 78f, 70f); lineTo(22f, 70f)
                arcTo(9f, 9f, 0f, false, true, 13f, 61f); lineTo(13f, 33f)
                arcTo(9f, 9f, 0f, false, true, 22f, 24f); close()
            }.nodes, stroke = w, strokeLineWidth = 7f, strokeLineCap = round, strokeLineJoin = roundJoin,
        )
        // Stand bar 32 wide at y=83, below the screen's bottom edge at y=70.
        b.addPath(
            PathBuilder().apply { moveTo(34f, 83f); lineTo(66f, 83f) }.nodes,
            stroke = w, strokeLineWidth = 7f, strokeLineCap = round,
        )
        b.build()
    }

    /** play.fill + pause.fill */
    val PlayPause: ImageVector by lazy {
        val b = builder("PlayPause")
        b.addPath(PathBuilder().apply {
            // Play triangle whose three corners are rounded by 4.5-radius arcs. The tip lies
            // between (44.4,46.2) and (44.4,53.8).
            moveTo(13f, 34.5f); arcTo(4.5f, 4.5f, 0f, false, true, 19.9f, 30.7f)
            lineTo(44.4f, 46.2f); arcTo(4.5f, 4.5f, 0f, false, true, 44.4f, 53.8f)
            lineTo(19.9f, 69.3f); arcTo(4.5f, 4.5f, 0f, false, true, 13f, 65.5f); close()
        }.nodes, fill = w, strokeLineJoin = StrokeJoin.Round)
        b.addPath(PathBuilder().apply {
            // Two pause bars, each 10 wide and 40 tall with 4-radius corners, at x 57–67 and
            // 77–87, leaving a 10-unit gap between them.
            moveTo(57f, 34f); arcTo(4f, 4f, 0f, false, true, 61f, 30f); lineTo(63f, 30f)
            arcTo(4f, 4f, 0f, false, true, 67f, 34f); lineTo(67f, 66f)
            arcTo(4f, 4f, 0f, false, true, 63f, 70f); lineTo(61f, 70f)
            arcTo(4f, 4f, 0f, false, true, 57f, 66f); close()
        }.nodes, fill = w)
        b.addPath(PathBuilder().apply {
            moveTo(77f, 34f); arcTo(4f, 4f, 0f, false, true, 81f, 30f); lineTo(83f, 30f)
            arcTo(4f, 4f, 0f, false, true, 87f, 34f); lineTo(87f, 66f)
            arcTo(4f, 4f, 0f, false, true, 83f, 70f); lineTo(81f, 70f)
            arcTo(4f, 4f, 0f, false, true, 77f, 66f); close()
        }.nodes, fill = w)
        b.build()
    }

    /** speaker.slash.fill — mute */
    val SpeakerSlash: ImageVector by lazy {
        val b = builder("SpeakerSlash")
        b.addPath(PathBuilder().apply {
            // Speaker body and cone: a 4-radius rounded box from x 13–32, with the cone widening
            // to the 3-radius tips at x 51–56.
            moveTo(17f, 38f); lineTo(32f, 38f); lineTo(51f, 20f)
            arcTo(3f, 3f, 0f, false, true, 56f, 22.2f); lineTo(56f, 77.8f)
            arcTo(3f, 3f, 0f, false, true, 51f, 80f); lineTo(32f, 62f); lineTo(17f, 62f)
            arcTo(4f, 4f, 0f, false, true, 13f, 58f); lineTo(13f, 42f)
            arcTo(4f, 4f, 0f, false, true, 17f, 38f); close()
        }.nodes, fill = w, strokeLineWidth = 0f, strokeLineJoin = StrokeJoin.Round)
        // The slash is added after the body, so it paints over it from (25,21) to (85,79).
        b.addPath(PathBuilder().apply {
            moveTo(25f, 21f); lineTo(85f, 79f)
        }.nodes, stroke = w, strokeLineWidth = 8.5f, strokeLineCap = StrokeCap.Round)
        b.build()
    }

    /** power — open arc at top, vertical line through the gap */
    val Power: ImageVector by lazy {
        val b = builder("Power")
        val round = StrokeCap.Round
        b.addPath(PathBuilder().apply {
            // A large clockwise arc of radius 30 centred near (50,55), from (67.2,30.4) around the
            // bottom to (32.8,30.4). This leaves a gap about 34 wide at the top.
            moveTo(67.2f, 30.4f); arcTo(30f, 30f, 0f, true, true, 32.8f, 30.4f)
        }.nodes, stroke = w, strokeLineWidth = 8.5f, strokeLineCap = round)
        b.addPath(PathBuilder().apply {
            // Vertical bar from y 13 to 46 that passes through the ring's top gap.
            moveTo(50f, 13f); lineTo(50f, 46f)
        }.nodes, stroke = w, strokeLineWidth = 8.5f, strokeLineCap = round)
        b.build()
    }

    /** keyboard */
    val Keyboard: ImageVector by lazy {
        val b = builder("Keyboard")
        val round = StrokeCap.Round; val roundJoin = StrokeJoin.Round
        b.addPath(
            PathBuilder().apply {
                // Outline from x 12–88 and y 30–70 with corner radius 7.
                moveTo(19f, 30f); lineTo(81f, 30f); arcTo(7f, 7f, 0f, false, true, 88f, 37f)
                lineTo(88f, 63f); arcTo(7f, 7f, 0f, false, true, 81f, 70f); lineTo(19f, 70f)
                arcTo(7f, 7f, 0f, false, true, 12f, 63f); lineTo(12f, 37f)
                arcTo(7f, 7f, 0f, false, true, 19f, 30f); close()
            }.nodes, stroke = w, strokeLineWidth = 6f, strokeLineCap = round, strokeLineJoin = roundJoin,
        )
        // all key dots go into one filled path
        b.addPath(PathBuilder().apply {
            // Two rows (y 40 and 50) of six keys spaced 11 apart give 12 closed circles of radius
            // 2.8. Each is drawn as two half arcs.
            for (y in listOf(40f, 50f)) for (x in listOf(23f, 34f, 45f, 56f, 67f, 78f)) {
                moveTo(x - 2.8f, y); arcTo(2.8f, 2.8f, 0f, true, true, x + 2.8f, y)
                arcTo(2.8f, 2.8f, 0f, true, true, x - 2.8f, y); close()
            }
        }.nodes, fill = w)
        b.addPath(PathBuilder().apply {
            // Space bar from x 33–67 at y=60, below both key rows.
            moveTo(33f, 60f); lineTo(67f, 60f)
        }.nodes, stroke = w, strokeLineWidth = 5f, strokeLineCap = StrokeCap.Round)
        b.build()
    }

    /** checkmark — SF ball terminals + curved joins */
    val Checkmark: ImageVector by lazy {
        val b = builder("Checkmark")
        // Short arm from (22,53) down to the corner (41,72), then the long arm up to (78,28).
        b.addPath(
            PathBuilder().apply { moveTo(22f, 53f); lineTo(41f, 72f); lineTo(78f, 28f) }.nodes,
            stroke = w, strokeLineWidth = 10f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
        )
        b.build()
    }

    /** plus */
    val Plus: ImageVector by lazy {
        val b = builder("Plus")
        b.addPath(
            PathBuilder().apply {
                // The second moveTo makes the horizontal bar a separate subpath. Both bars are 42
                // long and cross at (50,50).
                moveTo(50f, 29f); lineTo(50f, 71f); moveTo(29f, 50f); lineTo(71f, 50f)
            }.nodes,
            stroke = w, strokeLineWidth = 9f, strokeLineCap = StrokeCap.Round,
        )
        b.build()
    }

    /** minus */
    val Minus: ImageVector by lazy {
        val b = builder("Minus")
        // The same horizontal bar as in Plus, so the two icons line up when swapped.
        b.addPath(
            PathBuilder().apply { moveTo(29f, 50f); lineTo(71f, 50f) }.nodes,
            stroke = w, strokeLineWidth = 9f, strokeLineCap = StrokeCap.Round,
        )
        b.build()
    }

    /** chevron forward pointing right — mirrors ChevronBackward's shape */
    val ChevronForward: ImageVector by lazy {
        // Its x values are 100 minus ChevronBackward's (61→39, 33→67). It is built without
        // autoMirror, so it keeps pointing right in RTL layouts.
        val b = builder("ChevronForward")
        b.addPath(
            PathBuilder().apply { moveTo(39f, 21f); lineTo(67f, 50f); lineTo(39f, 79f) }.nodes,
            stroke = w, strokeLineWidth = 10f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
        )
        b.build()
    }
}
