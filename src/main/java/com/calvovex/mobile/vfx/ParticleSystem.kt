/*
 * Keeps a fixed pool of particles in parallel arrays. The emit methods fill it in ring order, and
 * each frame updateAndPack advances the live particles and packs them into a direct float buffer
 * for drawing. Once the pool is full, new particles overwrite the oldest slots even if those are
 * still alive. Positions are in 0..1 with y pointing down. Packing converts them to -1..1 with y
 * up. floatBuffer and activeCount reflect only the most recent updateAndPack call.
 */
package com.calvovex.mobile.vfx

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * maxParticles must be positive, because the cursor wraps with a modulo by it.
 */
class ParticleSystem(private val maxParticles: Int = 420) {
    private val x = FloatArray(maxParticles)
    private val y = FloatArray(maxParticles)
    private val vx = FloatArray(maxParticles)
    private val vy = FloatArray(maxParticles)
    private val life = FloatArray(maxParticles)
    private val maxLife = FloatArray(maxParticles)
    private val size = FloatArray(maxParticles)
    private val r = FloatArray(maxParticles)
    private val g = FloatArray(maxParticles)
    private val b = FloatArray(maxParticles)
    private var cursor = 0

    /**
     * Holds 7 floats per live particle: x, y, size, life fraction, r, g and b, in native byte
     * order.
     */
    val floatBuffer: FloatBuffer = ByteBuffer.allocateDirect(maxParticles * 7 * Float.SIZE_BYTES)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()

    var activeCount: Int = 0
        private set

    /**
     * Spawns motes in a band near the bottom, with x in 0.2–0.8 and y in 0.85–1.0. They rise at
     * 0.55–1.3 units per second and live 0.5–1.15 s. color needs at least three entries.
     */
    fun emitAuraMotes(count: Int, color: FloatArray) {
        val rnd = Random
        repeat(count) {
            val i = cursor
            cursor = (cursor + 1) % maxParticles
            x[i] = 0.2f + rnd.nextFloat() * 0.6f
            y[i] = 0.85f + rnd.nextFloat() * 0.15f
            vx[i] = (rnd.nextFloat() - 0.5f) * 0.18f
            vy[i] = -(0.55f + rnd.nextFloat() * 0.75f)
            val lt = 0.5f + rnd.nextFloat() * 0.65f
            life[i] = lt
            maxLife[i] = lt
            size[i] = 16f + rnd.nextFloat() * 24f
            r[i] = color[0]
            g[i] = color[1]
            b[i] = color[2]
        }
    }

    fun emitBurst(
        originX: Float,
        originY: Float,
        count: Int,
        speedMin: Float,
        speedMax: Float,
        sizeScale: Float,
        color: FloatArray,
        verticalBias: Float = 0f,
    ) {
        val rnd = Random
        repeat(count) {
            val i = cursor
            cursor = (cursor + 1) % maxParticles
            // A uniform random angle and speed send the particles out in every direction;
            // verticalBias then shifts only the vertical velocity.
            val angle = rnd.nextFloat() * (2f * PI).toFloat()
            val speed = speedMin + (speedMax - speedMin) * rnd.nextFloat()
            x[i] = originX + (rnd.nextFloat() - 0.5f) * 0.025f
            y[i] = originY + (rnd.nextFloat() - 0.5f) * 0.025f
            vx[i] = cos(angle) * speed
            vy[i] = sin(angle) * speed + verticalBias
            val lt = 0.25f + rnd.nextFloat() * 0.45f
            life[i] = lt
            maxLife[i] = lt
            size[i] = sizeScale * (0.6f + rnd.nextFloat() * 0.8f)
            // Each channel is brightened by up to 0.2 and capped at 1. For example, 0.9 + 0.15
            // becomes 1.
            r[i] = min(1f, color[0] + rnd.nextFloat() * 0.2f)
            g[i] = min(1f, color[1] + rnd.nextFloat() * 0.2f)
            b[i] = min(1f, color[2] + rnd.nextFloat() * 0.2f)
        }
    }

    fun updateAndPack(dt: Float) {
        floatBuffer.clear()
        var count = 0
        for (i in 0 until maxParticles) {
            // Dead slots are skipped without any change. The second check drops particles that
            // expire during this step, so they are never packed.
            if (life[i] <= 0f) continue
            life[i] -= dt
            if (life[i] <= 0f) continue
            x[i] += vx[i] * dt
            y[i] += vy[i] * dt
            // Applies drag with a floor of 0.5. At dt 0.016, vx is multiplied by 0.9712. Any dt
            // above about 0.28 clamps the factor to 0.5, which halves the speed.
            vx[i] *= (1f - 1.8f * dt).coerceAtLeast(0.5f)
            vy[i] *= (1f - 1.4f * dt).coerceAtLeast(0.5f)

            // lifeNorm runs from 1 at spawn to 0 at death, and the drawn size shrinks to 40% of
            // its full value. For example, 0.3 s left of 0.6 s gives lifeNorm 0.5 and a size
            // factor of 0.7.
            val lifeNorm = (life[i] / maxLife[i]).coerceIn(0f, 1f)
            val ndcX = x[i] * 2f - 1f
            val ndcY = 1f - y[i] * 2f
            floatBuffer.put(ndcX)
            floatBuffer.put(ndcY)
            floatBuffer.put(size[i] * (0.4f + 0.6f * lifeNorm))
            floatBuffer.put(lifeNorm)
            floatBuffer.put(r[i])
            floatBuffer.put(g[i])
            floatBuffer.put(b[i])
            count++
        }
        // Flipping sets the limit to activeCount × 7 floats, so the renderer reads only this
        // frame's data.
        floatBuffer.flip()
        activeCount = count
    }
}
