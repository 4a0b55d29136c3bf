/*
 * Turns each frame of hand-tracking results into a VfxRenderState for anime-style screen effects.
 * Every update call first decays trails and timers and moves any thrown orb. It then reads the
 * first hand's pose from which fingers are extended and, depending on the selected effect or the
 * gesture in AUTO_GESTURE mode, feeds katana, trail, cut-line, lightning, orb and beam state.
 * Charges, intensities and trail lists live in fields across calls, so update is meant to run once
 * per frame with the real elapsed dt for the per-second rates to hold. triggerManualBurst writes
 * the same fields, and the next update reports them.
 */
package com.calvovex.mobile.ai

import com.calvovex.shared.AnimeEffect
import com.calvovex.shared.ElementTheme
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

class AnimeGestureEngine {
    /**
     * Capacities here are only starting sizes; update caps slashTrail at 48 and fingerTrail at 72,
     * and spawnJudgementCuts trims cutLines to 28.
     */
    private val slashTrail = ArrayList<TrailPoint>(64)
    private val fingerTrail = ArrayList<TrailPoint>(96)
    private val cutLines = ArrayList<SlashCutLine>(32)

    /**
     * beamCharge grows while two palms stay close, and beamFireLife counts down after a blast.
     */
    private var beamCharge = 0f
    private var beamFireLife = 0f
    /**
     * Keeps the last midpoint between the palms, so a blast is drawn from where charging last
     * happened.
     */
    private var beamOrigin = Vec2(0.5f, 0.5f)

    private var domainIntensity = 0f

    /**
     * Screen shake and flash are raised to peaks by events and then fall linearly in update; a
     * shake of 1 falling at 2.6 per second is gone after about 0.38 s.
     */
    private var screenShake = 0f

    private var flashIntensity = 0f

    private var auraIntensity = 0f

    private var orbCharge = 0f
    /**
     * While an orb is in flight, the orb branch in update neither charges nor drains orbCharge.
     */
    private var thrownOrb: OrbState? = null

    /**
     * Time of the last fast slash, read by the judgement-cut window; setting it to 0 makes the
     * next gap far too large to match.
     */
    private var lastHighSpeedSlashMs = 0L

    /**
     * A missing entry reads as 0, so the first emission of an event passes whenever nowMs is at
     * least minGapMs.
     */
    private var lastSfxMs = HashMap<SfxEvent, Long>()

    /**
     * The thumb is not classified, so gestures below ignore it.
     */
    data class FingerFlags(
        val index: Boolean,
        val middle: Boolean,
        val ring: Boolean,
        val pinky: Boolean,
    )

    /**
     * Uses landmark 0 as the wrist and the pairs 8/6, 12/10, 16/14 and 20/18 as tip and middle
     * joint; a list shorter than 21 points throws IndexOutOfBoundsException.
     */
    private fun countExtendedFingers(lm: List<Vec2>): FingerFlags {
        val w = lm[0]
        return FingerFlags(
            index = isExtended(lm, w, 8, 6),
            middle = isExtended(lm, w, 12, 10),
            ring = isExtended(lm, w, 16, 14),
            pinky = isExtended(lm, w, 20, 18),
        )
    }

    // A finger counts as extended when its tip lies clearly farther from the wrist than its middle joint.
    private fun isExtended(lm: List<Vec2>, wrist: Vec2, tip: Int, pip: Int): Boolean {
        val tipDist = hypot((lm[tip].x - wrist.x).toDouble(), (lm[tip].y - wrist.y).toDouble())
        val pipDist = hypot((lm[pip].x - wrist.x).toDouble(), (lm[pip].y - wrist.y).toDouble())
        // For example, with the middle joint 0.20 from the wrist, the tip must lie beyond 0.224.
        return tipDist > pipDist * 1.12
    }

    /**
     * Life falls linearly, so from life 1 a slash point lasts about 0.36 s, a finger point about
     * 0.74 s and a cut line about 0.53 s; removing through the iterator avoids a
     * ConcurrentModificationException.
     */
    private fun decayTrails(dt: Float) {
        val it = slashTrail.iterator()
        while (it.hasNext()) {
            val p = it.next()
            p.life -= dt * 2.8f
            if (p.life <= 0f) it.remove()
        }
        val ft = fingerTrail.iterator()
        while (ft.hasNext()) {
            val p = ft.next()
            p.life -= dt * 1.35f
            if (p.life <= 0f) ft.remove()
        }
        val ct = cutLines.iterator()
        while (ct.hasNext()) {
            val c = ct.next()
            c.life -= dt * 1.9f
            if (c.life <= 0f) ct.remove()
        }
    }

    // Adds the event only if at least minGapMs passed since it was last emitted.
    private fun emitSfx(event: SfxEvent, minGapMs: Long, nowMs: Long, bag: MutableList<SfxEvent>) {
        val last = lastSfxMs[event] ?: 0L
        if (nowMs - last >= minGapMs) {
            lastSfxMs[event] = nowMs
            bag.add(event)
        }
    }

    /**
     * Mean distance between neighbouring tips (index to middle, middle to ring, ring to pinky), in
     * landmark coordinates; update compares it with 0.14 to tell a spread palm from a closed one.
     */
    private fun fingerSpreadScore(lm: List<Vec2>): Float {
        return ((hypot((lm[8].x - lm[12].x).toDouble(), (lm[8].y - lm[12].y).toDouble()) +
            hypot((lm[12].x - lm[16].x).toDouble(), (lm[12].y - lm[16].y).toDouble()) +
            hypot((lm[16].x - lm[20].x).toDouble(), (lm[16].y - lm[20].y).toDouble())) / 3.0).toFloat()
    }

    /**
     * Sets effect peaks without any hand input and emits no sound. The fallback branch also stamps
     * the slash time, so a still fist within the next 120 to 550 ms in JUDGEMENT_CUT or
     * AUTO_GESTURE mode can set off the cut burst.
     */
    fun triggerManualBurst(effect: AnimeEffect) {
        val now = System.currentTimeMillis()
        when (effect) {
            AnimeEffect.JUDGEMENT_CUT -> spawnJudgementCuts(14)
            AnimeEffect.IAIDO_FLASH -> spawnIaidoFlash(0.5f)
            AnimeEffect.KAMEHAMEHA -> {
                beamFireLife = 1f
                screenShake = 1f
                flashIntensity = 0.85f
            }
            AnimeEffect.DOMAIN_EXPANSION -> {
                domainIntensity = 1f
                flashIntensity = 0.9f
                screenShake = 0.7f
            }
            else -> {
                spawnIaidoFlash(0.5f)
                lastHighSpeedSlashMs = now
            }
        }
    }

    /**
     * Adds two nearly horizontal lines that run just past both screen edges and cross at height
     * cy: the thicker one tilts by 0.08 each side, the thinner by 0.02. This path adds lines
     * without trimming cutLines.
     */
    private fun spawnIaidoFlash(cy: Float) {
        cutLines.add(SlashCutLine(-0.05f, cy + 0.08f, 1.05f, cy - 0.08f, 1.0f, 0.036f))
        cutLines.add(SlashCutLine(-0.05f, cy - 0.02f, 1.05f, cy + 0.02f, 0.85f, 0.018f))
        flashIntensity = 0.9f
        screenShake = 0.7f
    }

    /**
     * Centres fall in 0.1 to 0.9, angles in 0 to pi and half-lengths in 0.45 to 1.1, so ends often
     * lie off screen; centre (0.5, 0.5), angle 0 and length 0.5 give a line from (0, 0.5) to (1,
     * 0.5).
     */
    private fun spawnJudgementCuts(count: Int) {
        repeat(count) {
            val cx = (0.1f + Random.nextFloat() * 0.8f)
            val cy = (0.1f + Random.nextFloat() * 0.8f)
            val angle = Random.nextFloat() * Math.PI.toFloat()
            val len = 0.45f + Random.nextFloat() * 0.65f
            cutLines.add(
                SlashCutLine(
                    cx - cos(angle) * len,
                    cy - sin(angle) * len,
                    cx + cos(angle) * len,
                    cy + sin(angle) * len,
                    0.85f + Random.nextFloat() * 0.35f,
                    0.008f + Random.nextFloat() * 0.012f,
                ),
            )
        }
        // Drops the oldest lines first, so a burst of 14 on top of earlier lines pushes those out.
        while (cutLines.size > 28) cutLines.removeAt(0)
    }

    /**
     * Builds one frame's render state; the trail lists are copied with toList, and chidori and
     * events are new on each call.
     */
    fun update(
        ai: AiFrameState,
        selectedEffect: AnimeEffect,
        theme: ElementTheme,
        dt: Float,
    ): VfxRenderState {
        val now = System.currentTimeMillis()
        val events = mutableListOf<SfxEvent>()
        decayTrails(dt)

        // Decay runs before this frame's events, so a peak set later in the same call is reported
        // at full strength.
        screenShake = (screenShake - dt * 2.6f).coerceAtLeast(0f)
        flashIntensity = (flashIntensity - dt * 3.2f).coerceAtLeast(0f)
        if (beamFireLife > 0f) beamFireLife = (beamFireLife - dt * 0.85f).coerceAtLeast(0f)

        var katana = KatanaState()
        val chidori = ArrayList<Pair<Vec2, Vec2>>()
        var orb = OrbState()

        val manga = selectedEffect == AnimeEffect.MANGA_MODE
        val power = selectedEffect == AnimeEffect.POWER_AURA
        var domain = selectedEffect == AnimeEffect.DOMAIN_EXPANSION

        // Manga mode starts intensity at 0.85; other effects start at 0 and raise it through
        // maxOf.
        var intensity = if (manga) 0.85f else 0f
        var active = manga || power || domain
        var banner = selectedEffect.titleAr

        // The orb moves by its velocity and grows 0.45 per second, bursting when its radius passes
        // 0.42 or it leaves -0.2 to 1.2; a fully charged orb of radius 0.16 bursts after about
        // 0.58 s.
        thrownOrb?.let { o ->
            val nx = o.x + o.vx * dt
            val ny = o.y + o.vy * dt
            val nr = o.radius + dt * 0.45f
            if (nr > 0.42f || nx < -0.2f || nx > 1.2f || ny < -0.2f || ny > 1.2f) {
                screenShake = 0.9f
                flashIntensity = 0.8f
                emitSfx(SfxEvent.ORB_EXPLODE, 400L, now, events)
                thrownOrb = null
            } else {
                orb = o.copy(x = nx, y = ny, radius = nr)
                thrownOrb = orb
            }
        }

        // With no hands, orb and beam charge drain at 1.5 per second.
        if (ai.hands.isEmpty()) {
            orbCharge = (orbCharge - dt * 1.5f).coerceAtLeast(0f)
            beamCharge = (beamCharge - dt * 1.5f).coerceAtLeast(0f)
        } else {
            // Only the first hand drives pose gestures; the second is read only for the two-hand
            // beam.
            val hand = ai.hands[0]
            val flags = countExtendedFingers(hand.landmarks)
            val indexOnly = flags.index && !flags.middle && !flags.ring && !flags.pinky
            val peace = flags.index && flags.middle && !flags.ring && !flags.pinky
            val fist = !flags.index && !flags.middle && !flags.ring && !flags.pinky
            val openPalm = flags.index && flags.middle && flags.ring && flags.pinky
            // In AUTO_GESTURE mode the spread test splits an open palm between lightning and the
            // orb.
            val spreadLightning = openPalm && fingerSpreadScore(hand.landmarks) > 0.14f

            var bothHandBeam = false
            // Palms closer than 0.24 charge at 0.85 per second, full after about 1.18 s. Above
            // 0.45 charge, parting beyond 0.3 or either hand moving faster than 1.2 fires; between
            // 0.24 and 0.3 with slow hands the charge is held without decay.
            if (ai.hands.size >= 2 && (selectedEffect == AnimeEffect.AUTO_GESTURE || selectedEffect == AnimeEffect.KAMEHAMEHA)) {
                val h0 = ai.hands[0].palmCenter
                val h1 = ai.hands[1].palmCenter
                val dist = hypot(h0.x - h1.x, h0.y - h1.y)
                if (dist < 0.24f) {
                    bothHandBeam = true
                    beamOrigin = Vec2((h0.x + h1.x) * 0.5f, (h0.y + h1.y) * 0.5f)
                    beamCharge = (beamCharge + dt * 0.85f).coerceAtMost(1f)
                    screenShake = maxOf(screenShake, beamCharge * 0.35f)
                    intensity = maxOf(intensity, beamCharge * 0.8f)
                    emitSfx(SfxEvent.ORB_CHARGE, 550L, now, events)
                    active = true
                    banner = "شحن شعاع الطاقة ⚡"
                } else if (beamCharge > 0.45f && (ai.hands[0].speed > 1.2f || ai.hands[1].speed > 1.2f || dist > 0.3f)) {
                    beamFireLife = 1.25f
                    beamCharge = 0f
                    intensity = 1f
                    screenShake = 1f
                    flashIntensity = 0.9f
                    emitSfx(SfxEvent.BEAM_BLAST, 900L, now, events)
                    active = true
                    banner = "إطلاق الشعاع العملاق! 🔥"
                }
            } else {
                // With one hand, or another effect selected, beam charge drains at 1.4 per second.
                beamCharge = (beamCharge - dt * 1.4f).coerceAtLeast(0f)
            }

            if (!bothHandBeam && peace && (selectedEffect == AnimeEffect.AUTO_GESTURE || selectedEffect == AnimeEffect.DOMAIN_EXPANSION)) {
                // Flash, shake and sound only come when the domain has mostly faded, so holding
                // the sign does not fire them again.
                if (domainIntensity < 0.2f) {
                    flashIntensity = 0.85f
                    screenShake = 0.65f
                    emitSfx(SfxEvent.DOMAIN_SHATTER, 1200L, now, events)
                }
                banner = "توسيع المجال (Domain Expansion) 🌌"
                domain = true
                active = true
            }

            if (!bothHandBeam && (selectedEffect == AnimeEffect.FINGER_TRAIL || (selectedEffect == AnimeEffect.AUTO_GESTURE && indexOnly))) {
                val tip = hand.indexTip
                fingerTrail.add(TrailPoint(tip.x, tip.y, 1f, 0.022f))
                // Oldest point is dropped first, keeping the trail at 72 points at most.
                if (fingerTrail.size > 72) fingerTrail.removeAt(0)
                if (hand.speed > 1.4f) emitSfx(SfxEvent.KATANA_SLASH, 350L, now, events)
                banner = "أثر الإصبع المتوهج ✨"
            }

            val shouldSlash = selectedEffect == AnimeEffect.KATANA_SLASH ||
                selectedEffect == AnimeEffect.JUDGEMENT_CUT ||
                selectedEffect == AnimeEffect.IAIDO_FLASH ||
                (selectedEffect == AnimeEffect.AUTO_GESTURE && fist)

            // The blade runs from the palm centre 0.44 along the unit direction from wrist to
            // landmark 5; the 0.001 floor avoids dividing by zero when both points match.
            if (!bothHandBeam && shouldSlash) {
                val wrist = hand.wrist
                val knuckle = hand.landmarks[5]
                val dirX = knuckle.x - wrist.x
                val dirY = knuckle.y - wrist.y
                val len = hypot(dirX, dirY).coerceAtLeast(0.001f)
                val sx = hand.palmCenter.x
                val sy = hand.palmCenter.y
                val length = 0.44f
                val tipX = sx + (dirX / len) * length
                val tipY = sy + (dirY / len) * length
                // Speed 2.2 gives factor 1; it tops out at 1.4 from speed 3.08 upward.
                val speedFactor = (hand.speed / 2.2f).coerceIn(0f, 1.4f)
                katana = KatanaState(true, sx, sy, tipX, tipY, speedFactor)

                // Points are left only above speed 0.75, with width growing from 0.048 up to 0.09.
                if (hand.speed > 0.75f) {
                    slashTrail.add(TrailPoint(tipX, tipY, 1f, 0.048f + speedFactor * 0.03f))
                    if (slashTrail.size > 48) slashTrail.removeAt(0)
                    intensity = maxOf(intensity, speedFactor * 0.65f)
                }
                if (hand.speed > 1.9f) {
                    lastHighSpeedSlashMs = now
                    screenShake = maxOf(screenShake, 0.42f)
                    emitSfx(SfxEvent.KATANA_SLASH, 280L, now, events)
                    // An iaido flash needs horizontal speed above 2.4 on top of overall speed
                    // above 1.9.
                    val iaido = abs(hand.velocityX) > 2.4f && (selectedEffect == AnimeEffect.IAIDO_FLASH || selectedEffect == AnimeEffect.AUTO_GESTURE)
                    if (iaido) {
                        spawnIaidoFlash(hand.palmCenter.y)
                        emitSfx(SfxEvent.IAIDO_FLASH, 650L, now, events)
                        banner = "سحبة السيف الخاطفة! ⚡"
                    } else {
                        banner = "سيف الطاقة ⚔️"
                    }
                } else {
                    banner = "سيف الطاقة ⚔️"
                }

                // A fast slash followed shortly by a still fist triggers the judgement cut.
                if ((selectedEffect == AnimeEffect.JUDGEMENT_CUT || selectedEffect == AnimeEffect.AUTO_GESTURE) && fist && hand.speed < 0.35f) {
                    val gap = now - lastHighSpeedSlashMs
                    // In AUTO_GESTURE mode this only runs with a fist, since the fist is what
                    // enables slashing there; clearing the stamp makes each fast slash yield one
                    // burst.
                    if (gap in 120L..550L) {
                        lastHighSpeedSlashMs = 0L
                        spawnJudgementCuts(14)
                        intensity = 1f
                        screenShake = 0.85f
                        flashIntensity = 0.75f
                        emitSfx(SfxEvent.JUDGEMENT_CUT, 900L, now, events)
                        banner = "القطع المتعدد (Judgement Cut)! ⚔️"
                    }
                }
            }

            // Landmarks 4, 8, 12, 16 and 20 give five bolts from the palm plus four between
            // neighbouring tips, nine segments in all; shake tops out at 0.35 from speed about
            // 2.92.
            if (!bothHandBeam && (selectedEffect == AnimeEffect.CHIDORI || (selectedEffect == AnimeEffect.AUTO_GESTURE && spreadLightning))) {
                val tips = listOf(4, 8, 12, 16, 20).map { hand.landmarks[it] }
                for (i in tips.indices) {
                    chidori.add(hand.palmCenter to tips[i])
                    if (i + 1 < tips.size) chidori.add(tips[i] to tips[i + 1])
                }
                screenShake = maxOf(screenShake, (hand.speed * 0.12f).coerceAtMost(0.35f))
                emitSfx(SfxEvent.CHIDORI_ZAP, 260L, now, events)
                banner = "البرق الحي (Chidori) ⚡"
            }

            // Charge grows 0.9 per second and the radius from 0.075 to 0.16; above 0.55 charge a
            // hand speed over 2.3 throws the orb at 0.35 of the hand's velocity.
            if (!bothHandBeam && (selectedEffect == AnimeEffect.ENERGY_ORB || (selectedEffect == AnimeEffect.AUTO_GESTURE && openPalm && !spreadLightning))) {
                if (thrownOrb == null) {
                    orbCharge = (orbCharge + dt * 0.9f).coerceAtMost(1f)
                    val r = 0.075f + orbCharge * 0.085f
                    orb = OrbState(true, hand.palmCenter.x, hand.palmCenter.y - 0.04f, r, orbCharge)
                    emitSfx(SfxEvent.ORB_CHARGE, 500L, now, events)
                    if (orbCharge > 0.55f && hand.speed > 2.3f) {
                        thrownOrb = orb.copy(
                            thrown = true,
                            vx = hand.velocityX * 0.35f,
                            vy = hand.velocityY * 0.35f,
                        )
                        orbCharge = 0f
                        screenShake = 0.55f
                        emitSfx(SfxEvent.KATANA_SLASH, 300L, now, events)
                    }
                    banner = "كرة الطاقة (Rasengan) 🌀"
                }
            } else if (thrownOrb == null) {
                orbCharge = (orbCharge - dt * 1.5f).coerceAtLeast(0f)
            }
        }

        // The domain reaches full in about 0.45 s and fades out in about 0.56 s.
        domainIntensity = if (domain) {
            (domainIntensity + dt * 2.2f).coerceAtMost(1f)
        } else {
            (domainIntensity - dt * 1.8f).coerceAtLeast(0f)
        }

        // The aura rises for POWER_AURA, a beam charge above 0.25, or a blast still running.
        auraIntensity = if (power || beamCharge > 0.25f || beamFireLife > 0.1f) {
            (auraIntensity + dt * 2.4f).coerceAtMost(1f)
        } else {
            (auraIntensity - dt * 1.6f).coerceAtLeast(0f)
        }

        // A fresh blast of 1.25 lasts about 1.47 s at 0.85 per second, holding shake at no less
        // than 0.7 of what is left.
        if (beamFireLife > 0f) {
            screenShake = maxOf(screenShake, beamFireLife * 0.7f)
            intensity = 1f
        }

        // The small beam thresholds keep near-zero tails from counting as charging or firing, and
        // clamping keeps levels in 0 to 1 even though beamFireLife can reach 1.25.
        return VfxRenderState(
            selectedEffect,
            banner,
            theme,
            katana,
            slashTrail.toList(),
            fingerTrail.toList(),
            cutLines.toList(),
            chidori,
            orb,
            BeamState(
                beamCharge > 0.05f,
                beamFireLife > 0.02f,
                beamOrigin.x,
                beamOrigin.y,
                beamCharge,
                beamFireLife,
            ),
            auraIntensity,
            domainIntensity,
            if (manga) 1f else 0f,
            intensity.coerceIn(0f, 1f),
            screenShake.coerceIn(0f, 1f),
            flashIntensity.coerceIn(0f, 1f),
            ai.leftEye,
            ai.rightEye,
            active,
            events,
        )
    }
}
