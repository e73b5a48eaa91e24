/*
 * Animates one character scene over time: a scripted fly-in, then a spring-held hover at home that
 * the user can drag and throw, with short-lived trail, ring and spark effects. The caller drives
 * it by calling step with rising times and the frame delta, feeds touch, release and buzz events
 * in between, and reads x, y, scale, tilt plus look, squash, fade and laughs to draw. Position,
 * speed and grip are shared between the event handlers and step. After leave the scene fades for
 * 0.35 s, then isOver turns true.
 */
package at.tessera.buzzr.ui

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

internal class Scene(val height: Float) {
    var now = 0f
    var x = 430f
    var y = -70f
    var scale = 0.12f
    var tilt = 0f
    /**
     * Starts far in the past, so laughs is false, the buzz wobble in squash has long decayed, and
     * the press > 0 check in step cannot trigger leave before a real buzz.
     */
    var press = -9f
    private var touched = 0f
    var isOver = false
    var finger: Offset? = null
    var flown = 0f

    // where the finger grabbed Buzzr; tracking keeps the pocket, not the centre
    private var grip: Offset? = null

    val home = Offset(180f, height * 0.38f)
    private var position = home
    private var speed = Offset.Zero
    /**
     * Negative until leave records the time the fade began; it is never reset.
     */
    private var leaving = -1f
    private var landed = false

    val things = List(18) { i ->
        Thing(
            Kind.entries[i % Kind.entries.size],
            (i % 6 + Random.nextFloat()) * 360f / 6,
            Random.nextFloat() * (height + 120f),
            0.25f + Random.nextFloat() * 0.75f,
            Random.nextFloat() * 360f,
            -14f + Random.nextFloat() * 28f,
            NoteColors[i % NoteColors.size],
        )
    }
    val notes = List(11) { i ->
        Note(
            Random.nextFloat() * 340f,
            Random.nextFloat() * (height + 60f),
            14f + Random.nextFloat() * 26f,
            0.6f + Random.nextFloat() * 0.8f,
            NoteColors[i % NoteColors.size],
        )
    }

    val trail = ArrayList<Ghost>()
    val rings = ArrayList<Ring>()
    val sparks = ArrayList<Spark>()

    fun touch(at: Offset): Boolean {
        finger = at; touched = now
        // Grabs only after landing, and only within 80 units of the current position.
        val hit = landed && (at - position).getDistance() < 80f
        if (hit) {
            // hold the bee's pocket, not its centre — no snap on grab
            grip = position - at
        }
        return hit
    }

    fun release() { grip = null; finger = null; touched = now }

    fun buzz() {
        press = now
        rings += Ring(position.x, position.y)
        burst(position.x, position.y - 70f, 26, 260f)
    }

    /**
     * True for 0.75 s after each buzz.
     */
    fun laughs(now: Float) = (now - press) in 0f..0.75f

    /**
     * While a finger hovers but is not dragging, eyes follow it, scaled and clamped to -1..1; e.g.
     * a finger 60 units right gives x = 0.5. Otherwise they drift idly.
     */
    fun look(at: Float): Offset {
        val f = finger
        return if (f != null && grip == null) {
            Offset(
                ((f.x - position.x) / 120f).coerceIn(-1f, 1f),
                ((f.y - position.y) / 160f).coerceIn(-1f, 1f),
            )
        } else {
            Offset(sin(at * 0.7f) * 0.5f, sin(at * 0.9f) * 0.3f)
        }
    }

    fun step(at: Float, dt: Float) {
        now = at
        if (at < 0.95f) {
            // Buzzr flies in along an eased Bézier curve, growing as it comes
            val raw = ((at - 0.2f) / 0.75f).coerceIn(0f, 1f)
            // Cubic ease-in-out: slow at both ends, and raw 0.5 gives p 0.5.
            val p = if (raw < 0.5f) 4f * raw * raw * raw else 1f - (-2f * raw + 2f).pow(3) / 2f
            val q = 1f - p
            // Cubic Bézier from (430, -70) through two control points to home, so at p = 1 it
            // lands exactly on home.
            x = q * q * q * 430f + 3f * q * q * p * -150f + 3f * q * p * p * 470f + p * p * p * home.x
            y = q * q * q * -70f + 3f * q * q * p * (home.y - 140f) + 3f * q * p * p * (home.y + 180f) + p * p * p * home.y
            // Ends at exactly 1 since sin(π) is 0, but swells mid-flight: p 0.5 gives 0.12 + 0.44
            // + 0.175 = 0.735.
            scale = 0.12f + p * 0.88f + 0.35f * sin(p * PI.toFloat()) * p
            tilt = 0.5f * q * sin(p * 2 * PI.toFloat())
            flown = raw
            trail += Ghost(x, y, scale)
        } else {
            if (!landed) {
                landed = true
                // Starts the 5 s idle timer from the landing.
                touched = at
                rings += Ring(home.x, home.y)
                burst(home.x, home.y + 40f, 44, 330f)
            }
            val grabbed = grip
            val held = finger
            if (grabbed != null && held != null) {
                val target = held + grabbed
                // Keeps the drag velocity so a release throws the bee; the dt guard avoids
                // dividing by zero.
                if (dt > 0f) speed = (target - position) / dt
                position = target
            } else {
                // Damped spring toward home: stiffness 90, damping 7, velocity updated before
                // position.
                val toHome = (home - position) * 90f
                speed += (toHome - speed * 7f) * dt
                position += speed * dt
            }
            x = position.x
            y = position.y + if (grabbed != null) 0f else sin(at * 1.6f) * 5f
            scale = 1f
            // A speed of 1300 tilts by 0.25; the clamp caps it at ±0.5.
            tilt = (speed.x / 2600f).coerceIn(-0.5f, 0.5f) + look(at).x * 0.06f
            flown = 1f

            // a buzz quiets after a moment …
            if (press > 0f && at > press + 0.9f) leave()
            // … and so does a Buzzr left alone
            if (finger == null && at > touched + 5f) leave()
        }

        // Each removeAll ages every effect and drops those past their lifetime.
        trail.removeAll { it.age += dt; it.age >= 0.45f }
        rings.removeAll { it.age += dt; it.age >= 0.8f }
        sparks.removeAll {
            it.age += dt
            // Gravity pulls sparks down the screen as y grows.
            it.vy += 620f * dt
            it.x += it.vx * dt
            it.y += it.vy * dt
            it.age >= it.life
        }
        // Matches the 0.35 s fade, so the scene ends when fade reaches 0.
        if (leaving >= 0f && at > leaving + 0.35f) isOver = true
    }

    // starts the fade-out, once
    fun leave() {
        if (leaving < 0f) leaving = now
    }

    fun fade(at: Float): Float =
        if (leaving < 0f) 1f else (1f - (at - leaving) / 0.35f).coerceIn(0f, 1f)

    // damped wobble after landing, plus a smaller one after each buzz
    fun squash(at: Float): Float {
        // No wobble during the fly-in; the landing wobble starts at 0.26 and decays with rate 7.
        if (at < 0.95f) return 0f
        val t = at - 0.95f
        val s = at - press
        return 0.26f * exp(-7f * t) * cos(t * 20f) +
            if (s >= 0f) 0.12f * exp(-9f * s) * cos(s * 26f) else 0f
    }

    private fun burst(px: Float, py: Float, count: Int, force: Float) {
        repeat(count) { i ->
            val a = Random.nextFloat() * 2 * PI.toFloat()
            // Each spark gets between 0.35 and 1.35 times the force, in a random direction.
            val f = force * (0.35f + Random.nextFloat())
            sparks += Spark(
                px, py,
                cos(a) * f,
                sin(a) * f - 60f,
                0.7f + Random.nextFloat() * 0.6f,
                SparkColors[i % SparkColors.size],
            )
        }
    }
}
