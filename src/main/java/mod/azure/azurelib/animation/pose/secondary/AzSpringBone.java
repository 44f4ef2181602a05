/*
 * Drives a chain of bones from a particle simulation kept per pose context. apply resolves the
 * bone chain and collider chains once, samples the animated joint positions as targets, and then
 * either resets the particles or shifts and simulates them. It then converts each simulated point
 * back to model space, rotates the matching bone toward it, and commits the chain. simulate splits
 * the elapsed ticks into steps of at most one tick: a spring update, rest-length passes
 * interleaved with collide, and velocity rebuilt from each particle's displacement. The scratch
 * vectors and segmentS/segmentT are instance fields rewritten on every call, so one instance's
 * apply must not run concurrently.
 */
package mod.azure.azurelib.animation.pose.secondary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import mod.azure.azurelib.animation.pose.AzBoneChain;
import mod.azure.azurelib.animation.pose.AzBoneConstraint;
import mod.azure.azurelib.animation.pose.AzEntityModelSpace;
import mod.azure.azurelib.animation.pose.AzPoseContext;
import mod.azure.azurelib.animation.pose.AzPoseModifier;
import mod.azure.azurelib.animation.pose.debug.AzPoseDebug;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A verlet-style particle simulation that lets secondary bones follow the
 * animated pose with inertia.
 *
 * <p>Each frame the chain's particles are sampled from the <em>animated</em>
 * pose in entity space, shifted against the entity's movement (scaled by
 * inertia), pulled toward the animated pose by a spring, damped, pulled down
 * by gravity, constrained to their rest segment lengths and pushed out of the
 * optional colliders and ground plane.
 *
 * <p>Each bone is then rotated toward its simulated point. Beyond
 * {@code 150°} the previous frame's rotation axis is reused so the shortest
 * arc does not flip near {@code 180°}. The rotation is capped at
 * {@code maxDeflection}, and every authored {@link AzBoneConstraint} is
 * applied afterwards.
 *
 * <p>Simulation state is kept per {@link AzPoseContext} and reset whenever
 * the pose is discontinuous.
 *
 * <p>Units: stiffness and damping are per tick (clamped to {@code [0, 1]}),
 * gravity is per tick squared, inertia scales how much entity motion drags
 * the chain behind. The collision radius is in model pixels and is projected
 * through the same model-to-entity space as the colliders.
 */
public final class AzSpringBone<T> implements AzPoseModifier<T> {

    /**
     * Aim angle beyond which the previous frame's rotation axis is reused,
     * so the shortest arc cannot flip near 180°.
     */
    private static final float COHERENT_AXIS_ANGLE = (float) Math.toRadians(150.0f);

    /**
     * Root-to-tip bone names taken from the builder's clone; turned into a chain on the first
     * apply of each context.
     */
    private final String[] bones;
    /**
     * When set, one extra particle is simulated at (tipX, tipY, tipZ) on the last bone, so the
     * last bone gets aimed too.
     */
    private final boolean hasTip;
    private final float tipX, tipY, tipZ;
    /**
     * Scales the pull toward the rest spot: with 0.2 and a one-tick step, a particle 1 unit away
     * gains 0.2 units per tick of velocity.
     */
    private final float stiffness;
    /**
     * Velocity keeps 1 - damping·dt each step; with the default 0.25 and a full tick, 75%
     * survives.
     */
    private final float damping;
    private final float gravity;
    /**
     * Multiplies the entity's displacement since last frame before it is subtracted from every
     * non-root particle; 0 makes body movement leave no lag.
     */
    private final float inertia;
    private final AzEntityModelSpace space;
    private final List<AzBoneConstraint> constraints;
    /**
     * Indexed the same as State.colliderChains and the 7-float blocks in State.colliders.
     */
    private final AzSpringCollider[] colliders;
    /**
     * In model pixels; updateColliders converts it to entity units every frame as
     * State.particleRadius.
     */
    private final float radius;
    /**
     * Ground height is y = particleRadius in the simulation space, applied after collider pushes.
     */
    private final boolean ground;
    /**
     * Radians in [1°, 180°]; the default π leaves rotations uncapped.
     */
    private final float maxDeflection;

    /**
     * Reused buffers; chainPoint, updateColliders and aimCoherent all overwrite them, so their
     * values live only within one step.
     */
    private final Vector3f scratch = new Vector3f();
    private final Vector3f scratch2 = new Vector3f();
    private final Vector3f jointScratch = new Vector3f();

    private AzSpringBone(Builder<T> builder) {
        bones = builder.bones;
        hasTip = builder.hasTip;
        tipX = builder.tipX;
        tipY = builder.tipY;
        tipZ = builder.tipZ;
        stiffness = builder.stiffness;
        damping = builder.damping;
        gravity = builder.gravity;
        inertia = builder.inertia;
        space = builder.space;
        // Snapshots the builder's lists, so later builder calls do not change a built spring.
        constraints = List.copyOf(builder.constraints);
        colliders = builder.colliders.toArray(new AzSpringCollider[0]);
        radius = builder.radius;
        ground = builder.ground;
        maxDeflection = builder.maxDeflection;
    }

    /** Begins a spring simulating along the given bones, from root to tip. */
    public static <T> Builder<T> chain(String... bones) {
        return new Builder<>(bones);
    }

    @Override
    public void apply(AzPoseContext<T> pose) {
        State state = pose.state(State::new);

        // One-time setup per context. A failed resolve latches failed, so missing bones are not
        // looked up again and the modifier stays a no-op for that context.
        if (state.chain == null) {
            if (state.failed) {
                return;
            }

            state.chain = AzBoneChain.resolve(pose, bones);
            if (state.chain == null) {
                state.failed = true;
                return;
            }

            // Arrays are sized once from this chain's point count; collider data is 7 floats each:
            // start xyz, end xyz, radius.
            state.allocate(pointCount(state.chain));
            state.colliderChains = new AzBoneChain[colliders.length];
            state.colliders = new float[colliders.length * 7];
            for (int k = 0; k < colliders.length; k++) {
                // May be null; updateColliders then writes radius -1 so collide skips that
                // collider.
                state.colliderChains[k] = AzBoneChain.resolve(pose, colliders[k].bone());
            }
        }

        AzBoneChain chain = state.chain;

        // Refresh the live chain, then sample the *animated* points as the
        // simulation targets in entity space.
        chain.reset();
        int points = pointCount(chain);
        // Without an entity, no space conversion happens and the position stays (0, 0, 0), so the
        // chain is simulated in model space with no inertia shift.
        Entity entity = pose.animatable() instanceof Entity e ? e : null;
        float partialTick = pose.partialTick();

        // target packs xyz per point; index 0 is the chain root, which simulate pins to its
        // target.
        for (int j = 0; j < points; j++) {
            chainPoint(chain, j, scratch);
            if (entity != null) {
                space.modelToEntity(entity, partialTick, scratch);
            }

            state.target[j * 3] = scratch.x;
            state.target[j * 3 + 1] = scratch.y;
            state.target[j * 3 + 2] = scratch.z;
        }

        // Used only as a delta against lastX/lastY/lastZ to derive the inertia shift.
        double ex = 0.0;
        double ey = 0.0;
        double ez = 0.0;
        if (entity != null) {
            Vec3 position = entity.getPosition(partialTick);
            ex = position.x;
            ey = position.y;
            ez = position.z;
        }

        // Must run before the reset collide or simulate, since both read the collider data and
        // particleRadius it writes.
        updateColliders(state, entity, partialTick);

        AzPoseDebug.Tracker debug = AzPoseDebug.isEnabled() ? AzPoseDebug.current() : null;
        // Counters are cleared so the debug report covers this frame only.
        state.groundClamps = 0;
        state.colliderPushes = 0;
        state.maxAimAngle = 0.0f;
        state.coherentAxisUses = 0;
        state.clampedDeflections = 0;

        boolean resetThisFrame = false;
        float sx = 0.0f;
        float sy = 0.0f;
        float sz = 0.0f;
        // Reset path: particles snap onto the targets with zero velocity, are pushed out of
        // colliders once, and carried axes are dropped so aimCoherent uses the plain shortest arc.
        // No shift applies, so sx..sz stay zero for the report.
        if (pose.isDiscontinuous() || !state.initialized) {
            System.arraycopy(state.target, 0, state.position, 0, points * 3);
            Arrays.fill(state.velocity, 0.0f);
            collide(state, points);
            state.initialized = true;
            Arrays.fill(state.axisValid, false);
            resetThisFrame = true;
        } else {
            // Example: the entity moves +0.5 in x with inertia 1, so every non-root particle moves
            // -0.5 and trails the body; the root is skipped because simulate re-pins it anyway.
            sx = (float) (ex - state.lastX) * inertia;
            sy = (float) (ey - state.lastY) * inertia;
            sz = (float) (ez - state.lastZ) * inertia;
            for (int j = 1; j < points; j++) {
                state.position[j * 3] -= sx;
                state.position[j * 3 + 1] -= sy;
                state.position[j * 3 + 2] -= sz;
            }

            simulate(state, points, (float) pose.deltaTicks());
        }

        // Recorded on both paths so the next frame's delta starts from this frame.
        state.lastX = ex;
        state.lastY = ey;
        state.lastZ = ez;

        // For bone i, scratch is its child point i+1 as the chain currently stands and scratch2
        // the simulated point back in model space. Constraints run right after each bone is aimed,
        // before the next bone is read; without a tip the last bone is never aimed.
        for (int i = 0; i < points - 1; i++) {
            chainPoint(chain, i + 1, scratch);
            scratch2.set(state.position[(i + 1) * 3], state.position[(i + 1) * 3 + 1], state.position[(i + 1) * 3 + 2]);
            if (entity != null) {
                space.entityToModel(entity, partialTick, scratch2);
            }

            aimCoherent(state, chain, i, scratch, scratch2);

            // Every constraint is applied to bone i in insertion order.
            int n = constraints.size();
            for (int c = 0; c < n; c++) {
                chain.constrain(i, constraints.get(c));
            }
        }

        if (debug != null) {
            reportDebug(debug, pose.modifierId(), state, points, sx, sy, sz, (float) pose.deltaTicks(), resetThisFrame);
        }

        // Commits the rotations made above; the early returns on a failed resolve never reach it.
        chain.apply();
    }

    /**
     * Rotates a bone so its current direction maps onto the simulated one,
     * reusing the previous frame's rotation axis for deflections beyond
     * {@link #COHERENT_AXIS_ANGLE} so a strongly bent pose does not flip.
     */
    private void aimCoherent(State state, AzBoneChain chain, int index, Vector3f from, Vector3f to) {
        // from and to are model-space child positions; u and v run from bone index's joint to
        // them.
        chain.joint(index, jointScratch);
        float ux = from.x - jointScratch.x;
        float uy = from.y - jointScratch.y;
        float uz = from.z - jointScratch.z;
        float vx = to.x - jointScratch.x;
        float vy = to.y - jointScratch.y;
        float vz = to.z - jointScratch.z;

        float ul = (float)Math.sqrt(ux * ux + uy * uy + uz * uz);
        float vl = (float)Math.sqrt(vx * vx + vy * vy + vz * vz);
        // A zero-length bone or a simulated point on the joint has no direction, so the bone is
        // left alone and its stored axis kept.
        if (ul < 1.0e-5f || vl < 1.0e-5f) {
            return;
        }

        ux /= ul;
        uy /= ul;
        uz /= ul;
        vx /= vl;
        vy /= vl;
        vz /= vl;

        // The clamp keeps acos from returning NaN when rounding pushes the dot product just past
        // ±1.
        float cos = Math.clamp(ux * vx + uy * vy + uz * vz, -1.0f, 1.0f);
        float angle = (float)Math.acos(cos);

        // a = u × v; since both are unit length, its length is sin(angle).
        float ax = uy * vz - uz * vy;
        float ay = uz * vx - ux * vz;
        float az = ux * vy - uy * vx;
        float sin = (float)Math.sqrt(ax * ax + ay * ay + az * az);

        // Recorded before the tiny-angle exit so the debug maximum includes every bone.
        state.maxAimAngle = Math.max(state.maxAimAngle, angle);

        if (angle < 1.0e-6f) {
            return;
        }

        int o = index * 3;
        boolean coherent = false;
        // Only past 150° and with an axis from an earlier frame. The old axis has its component
        // along u removed, making it perpendicular to u; if almost nothing is left (the old axis
        // lay along u), the shortest arc is used instead.
        if (angle > COHERENT_AXIS_ANGLE && state.axisValid[index]) {
            float px = state.axis[o];
            float py = state.axis[o + 1];
            float pz = state.axis[o + 2];

            float along = px * ux + py * uy + pz * uz;
            px -= along * ux;
            py -= along * uy;
            pz -= along * uz;
            float pl = (float)Math.sqrt(px * px + py * py + pz * pz);
            if (pl > 0.001f) {
                ax = px / pl;
                ay = py / pl;
                az = pz / pl;
                coherent = true;
                state.coherentAxisUses++;
            }
        }

        // Shortest arc uses u × v, but when u and v are opposite that cross product vanishes, so
        // any vector perpendicular to u is taken. Example: u = (1, 0, 0) would give a zero vector
        // from the first choice, so the second yields (0, 0, 1).
        if (!coherent) {
            if (sin < 1.0e-6f) {
                if (Math.abs(ux) < 0.9f) {
                    ax = 0.0f;
                    ay = uz;
                    az = -uy;
                } else {
                    ax = -uz;
                    ay = 0.0f;
                    az = ux;
                }

                sin = (float)Math.sqrt(ax * ax + ay * ay + az * az);
            }

            ax /= sin;
            ay /= sin;
            az /= sin;
        }

        // Rotating u by a positive angle about a moves it along a × u; if that points away from v
        // the carried axis is flipped so the rotation heads toward the target.
        if (coherent) {
            float tx = ay * uz - az * uy;
            float ty = az * ux - ax * uz;
            float tz = ax * uy - ay * ux;
            if (tx * vx + ty * vy + tz * vz < 0.0f) {
                ax = -ax;
                ay = -ay;
                az = -az;
            }
        }

        // Example: maxDeflection 30° and angle 90° rotate the bone 30° and count one clamp.
        float applied = angle;
        if (applied > maxDeflection) {
            applied = maxDeflection;
            state.clampedDeflections++;
        }

        chain.rotateAround(index, ax, ay, az, applied);

        // Saved even when clamped, so a strongly bent bone keeps turning about the same axis next
        // frame.
        state.axis[o] = ax;
        state.axis[o + 1] = ay;
        state.axis[o + 2] = az;
        state.axisValid[index] = true;

        // Skipped when clamped so the cap still holds. Note that from, the caller's scratch, is
        // overwritten with the rotated child point.
        if (coherent && applied == angle) {
            // The carried axis need not be exactly orthogonal to the target,
            // so finish by aiming the bone straight at the simulated point.
            chainPoint(chain, index + 1, from);
            chain.aim(index, from, to, 1.0f);
        }
    }

    /**
     * Reports the inertia shift length, the fastest particle speed, the largest gap between
     * simulated and animated points and the collision counts. The root is excluded since it is
     * pinned.
     */
    private static void reportDebug(
            AzPoseDebug.Tracker debug,
            String id,
            State state,
            int points,
            float sx,
            float sy,
            float sz,
            float deltaTicks,
            boolean reset
    ) {
        float[] p = state.position;
        float[] v = state.velocity;
        float[] t = state.target;
        float maxSpeedSq = 0.0f;
        float maxLagSq = 0.0f;
        boolean finite = true;
        int heldByGround = 0;
        // A particle counts as held by the ground when it sits within 1e-4 of the ground height
        // while its animated target lies below it.
        float floor = state.particleRadius + 1.0e-4f;

        for (int j = 1; j < points; j++) {
            int o = j * 3;
            float vx = v[o];
            float vy = v[o + 1];
            float vz = v[o + 2];
            float lx = p[o] - t[o];
            float ly = p[o + 1] - t[o + 1];
            float lz = p[o + 2] - t[o + 2];
            maxSpeedSq = Math.max(maxSpeedSq, vx * vx + vy * vy + vz * vz);
            maxLagSq = Math.max(maxLagSq, lx * lx + ly * ly + lz * lz);
            finite &= Float.isFinite(p[o]) && Float.isFinite(p[o + 1]) && Float.isFinite(p[o + 2]);

            // Both conditions must hold, so a particle resting there because the animation put it
            // there is not counted.
            if (p[o + 1] <= floor && t[o + 1] < state.particleRadius) {
                heldByGround++;
            }
        }

        debug.spring(
                id,
                (float)Math.sqrt(sx * sx + sy * sy + sz * sz),
                (float)Math.sqrt(maxSpeedSq),
                (float)Math.sqrt(maxLagSq),
                deltaTicks,
                reset,
                finite,
                state.groundClamps,
                state.colliderPushes,
                heldByGround,
                points - 1,
                state.maxAimAngle * (float)(180.0 / Math.PI),
                state.coherentAxisUses,
                state.clampedDeflections
        );
    }

    /**
     * Example: three bones with a tip give four particles and three aimed bones; without a tip,
     * three particles and two.
     */
    private int pointCount(AzBoneChain chain) {
        return chain.size() + (hasTip ? 1 : 0);
    }

    /**
     * Indices below the chain size are joints; the one extra index maps to the tip point in the
     * last bone's local units.
     */
    private void chainPoint(AzBoneChain chain, int j, Vector3f dest) {
        if (j < chain.size()) {
            chain.joint(j, dest);
        } else {
            chain.pointOnBone(chain.size() - 1, tipX, tipY, tipZ, dest);
        }
    }

    private void simulate(State state, int points, float deltaTicks) {
        float[] p = state.position;
        float[] v = state.velocity;
        float[] t = state.target;
        // The root is pinned to its animated target; only points from index 1 are integrated.
        p[0] = t[0];
        p[1] = t[1];
        p[2] = t[2];

        // Substeps of at most one tick: deltaTicks 2.5 runs steps of 1, 1 and 0.5. A remainder
        // under 1e-4, or a zero delta, runs no step.
        float remaining = deltaTicks;
        while (remaining > 1.0e-4f) {
            float dt = Math.min(remaining, 1.0f);
            // Example: damping 0.25 and dt 0.5 give keep = 0.875.
            float keep = Math.max(0.0f, 1.0f - damping * dt);

            for (int j = 1; j < points; j++) {
                int o = j * 3;
                int q = o - 3;
                // Saved before integration so velocity can be rebuilt afterwards from the real
                // displacement.
                state.previous[o] = p[o];
                state.previous[o + 1] = p[o + 1];
                state.previous[o + 2] = p[o + 2];

                // The rest spot is the child's animated offset from its parent added to the
                // parent's simulated position, so the spring restores the animated shape rather
                // than absolute positions; the parent was already moved earlier in this loop.
                float restX = t[o] - t[q] + p[q];
                float restY = t[o + 1] - t[q + 1] + p[q + 1];
                float restZ = t[o + 2] - t[q + 2] + p[q + 2];
                // Velocity is updated first and the new velocity moves the particle; gravity acts
                // only on y.
                v[o] = (v[o] + (restX - p[o]) * stiffness * dt) * keep;
                v[o + 1] = (v[o + 1] + (restY - p[o + 1]) * stiffness * dt - gravity * dt) * keep;
                v[o + 2] = (v[o + 2] + (restZ - p[o + 2]) * stiffness * dt) * keep;
                p[o] += v[o] * dt;
                p[o + 1] += v[o + 1] * dt;
                p[o + 2] += v[o + 2] * dt;
            }

            // With colliders or ground, three passes alternate length fixing and collision so
            // pushes get re-corrected; otherwise one pass.
            int passes = colliders.length > 0 || ground ? 3 : 1;
            for (int pass = 0; pass < passes; pass++) {
                for (int j = 1; j < points; j++) {
                    int o = j * 3;
                    int q = o - 3;
                    float rx = t[o] - t[q];
                    float ry = t[o + 1] - t[q + 1];
                    float rz = t[o + 2] - t[q + 2];
                    // Rest lengths come from this frame's animated pose, so animated stretching
                    // carries into the simulation.
                    float rest = (float)Math.sqrt(rx * rx + ry * ry + rz * rz);
                    float dx = p[o] - p[q];
                    float dy = p[o + 1] - p[q + 1];
                    float dz = p[o + 2] - p[q + 2];
                    float length = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Coincident points have no direction and are left for a later pass or step.
                    if (length > 1.0e-6f) {
                        float k = rest / length;
                        // Only the child moves along the parent-to-child line; with the root
                        // pinned, one root-to-tip sweep restores every length.
                        p[o] = p[q] + dx * k;
                        p[o + 1] = p[q + 1] + dy * k;
                        p[o + 2] = p[q + 2] + dz * k;
                    }
                }

                collide(state, points);
            }

            // Velocity is the net displacement over dt, so length and collision corrections feed
            // into the next step's motion; dt is always above 1e-4 here.
            for (int j = 1; j < points; j++) {
                int o = j * 3;
                v[o] = (p[o] - state.previous[o]) / dt;
                v[o + 1] = (p[o + 1] - state.previous[o + 1]) / dt;
                v[o + 2] = (p[o + 2] - state.previous[o + 2]) / dt;
            }

            remaining -= dt;
        }
    }

    private void updateColliders(State state, Entity entity, float partialTick) {
        // Measures one model pixel (0.0625 along x) through the space conversion to scale radii;
        // without an entity pixel stays 0.0625, so a radius of 2 becomes 0.125.
        scratch.set(AzBoneChain.PIXEL, 0.0f, 0.0f);
        if (entity != null) {
            space.modelToEntity(entity, partialTick, scratch);
        }
        float pixel = scratch.length();
        state.particleRadius = radius * pixel;

        float[] data = state.colliders;
        for (int k = 0; k < colliders.length; k++) {
            AzSpringCollider collider = colliders[k];
            AzBoneChain chain = state.colliderChains[k];
            // Block layout: start xyz, end xyz, then radius, with a negative radius marking an
            // unresolved collider.
            int o = k * 7;
            if (chain == null) {
                data[o + 6] = -1.0f;
                continue;
            }

            // Both endpoints are taken on bone 0 of the collider's own chain, in that bone's local
            // units.
            chain.reset();
            chain.pointOnBone(0, collider.startX(), collider.startY(), collider.startZ(), scratch);
            chain.pointOnBone(0, collider.endX(), collider.endY(), collider.endZ(), scratch2);
            if (entity != null) {
                space.modelToEntity(entity, partialTick, scratch);
                space.modelToEntity(entity, partialTick, scratch2);
            }
            data[o] = scratch.x;
            data[o + 1] = scratch.y;
            data[o + 2] = scratch.z;
            data[o + 3] = scratch2.x;
            data[o + 4] = scratch2.y;
            data[o + 5] = scratch2.z;
            data[o + 6] = collider.radius() * pixel;
        }
    }

    private void collide(State state, int points) {
        float[] p = state.position;
        float[] data = state.colliders;
        float particleRadius = state.particleRadius;

        // Each segment from parent q to child o is tested against every collider, but only the
        // child is moved.
        for (int j = 1; j < points; j++) {
            int o = j * 3;
            int q = o - 3;

            for (int k = 0; k < colliders.length; k++) {
                int c = k * 7;
                float colliderRadius = data[c + 6];
                if (colliderRadius < 0.0f) {
                    continue;
                }

                // A sphere collapses the end onto the start, turning the test into segment versus
                // point.
                boolean capsule = colliders[k].shape() == AzSpringCollider.Shape.CAPSULE;
                float ax = data[c];
                float ay = data[c + 1];
                float az = data[c + 2];
                float bx = capsule ? data[c + 3] : ax;
                float by = capsule ? data[c + 4] : ay;
                float bz = capsule ? data[c + 5] : az;
                // Results come back through segmentS and segmentT rather than a return value.
                closestSegmentParams(p[q], p[q + 1], p[q + 2], p[o], p[o + 1], p[o + 2], ax, ay, az, bx, by, bz);
                float segmentS = this.segmentS;
                float segmentT = this.segmentT;

                float chainX = p[q] + (p[o] - p[q]) * segmentS;
                float chainY = p[q + 1] + (p[o + 1] - p[q + 1]) * segmentS;
                float chainZ = p[q + 2] + (p[o + 2] - p[q + 2]) * segmentS;
                float coreX = ax + (bx - ax) * segmentT;
                float coreY = ay + (by - ay) * segmentT;
                float coreZ = az + (bz - az) * segmentT;
                float reach = colliderRadius + particleRadius;
                float dx = chainX - coreX;
                float dy = chainY - coreY;
                float dz = chainZ - coreZ;
                float distSq = dx * dx + dy * dy + dz * dz;
                // No contact when the separation reaches the sum of both radii.
                if (distSq >= reach * reach) {
                    continue;
                }

                float dist = (float)Math.sqrt(distSq);
                // Exact overlap gives no direction, so the push goes straight up.
                if (dist < 1.0e-6f) {
                    dx = 0.0f;
                    dy = 1.0f;
                    dz = 0.0f;
                } else {
                    dx /= dist;
                    dy /= dist;
                    dz /= dist;
                }

                // Only the child moves, so the push is divided by s, the contact's fraction along
                // the segment; the 0.25 floor caps the gain at 4×. Example: a 0.1 overlap at s =
                // 0.5 moves the child 0.2.
                float lift = (reach - dist) / Math.max(segmentS, 0.25f);
                state.colliderPushes++;
                p[o] += dx * lift;
                p[o + 1] += dy * lift;
                p[o + 2] += dz * lift;
            }

            // Optional ground plane at the entity origin height, offset by the
            // collision radius.
            if (ground && p[o + 1] < particleRadius) {
                p[o + 1] = particleRadius;
                state.groundClamps++;
            }
        }
    }

    private float segmentS;
    private float segmentT;

    /**
     * Finds s on segment p0→p1 and t on q0→q1, both in [0, 1], for the closest pair of points and
     * stores them in segmentS/segmentT. Degenerate segments become points: two points give (0, 0),
     * and one point is projected onto the other segment.
     */
    private void closestSegmentParams(
            float p0x,
            float p0y,
            float p0z,
            float p1x,
            float p1y,
            float p1z,
            float q0x,
            float q0y,
            float q0z,
            float q1x,
            float q1y,
            float q1z
    ) {
        float d1x = p1x - p0x;
        float d1y = p1y - p0y;
        float d1z = p1z - p0z;
        float d2x = q1x - q0x;
        float d2y = q1y - q0y;
        float d2z = q1z - q0z;
        float rx = p0x - q0x;
        float ry = p0y - q0y;
        float rz = p0z - q0z;

        float a = d1x * d1x + d1y * d1y + d1z * d1z;
        float e = d2x * d2x + d2y * d2y + d2z * d2z;
        float f = d2x * rx + d2y * ry + d2z * rz;

        float s;
        float t;
        if (a <= 1.0e-12f && e <= 1.0e-12f) {
            s = 0.0f;
            t = 0.0f;
        } else if (a <= 1.0e-12f) {
            s = 0.0f;
            t = clamp01(f / e);
        } else {
            float c = d1x * rx + d1y * ry + d1z * rz;
            if (e <= 1.0e-12f) {
                s = clamp01(-c / a);
                t = 0.0f;
            } else {
                float b = d1x * d2x + d1y * d2y + d1z * d2z;
                float denom = a * e - b * b;
                // Parallel segments (denominator near zero) fix s at 0 and let t follow.
                s = denom > 1.0e-12f ? clamp01((b * f - c * e) / denom) : 0.0f;
                // t is solved for the clamped s; if it falls outside [0, 1] it is clamped and s is
                // re-solved against that endpoint.
                t = (b * s + f) / e;
                if (t < 0.0f) {
                    t = 0.0f;
                    s = clamp01(-c / a);
                } else if (t > 1.0f) {
                    t = 1.0f;
                    s = clamp01((b - c) / a);
                }
            }
        }

        this.segmentS = s;
        this.segmentT = t;
    }

    private static float clamp01(float value) {
        return Math.clamp(value, 0.0f, 1.0f);
    }

    /** Simulation state for one spring instance in one pose context. */
    private static final class State {
        /**
         * Null until resolved; failed latches a resolve that returned null.
         */
        private AzBoneChain chain;
        private boolean failed;

        /**
         * False until the first reset, which forces a snap on the first frame.
         */
        private boolean initialized;
        /**
         * All point arrays pack xyz per point, index 0 being the root.
         */
        private float[] position;
        private float[] previous;
        private float[] velocity;
        private float[] target;
        /**
         * Entity position from the previous frame, for the inertia delta.
         */
        private double lastX;
        private double lastY;
        private double lastZ;
        private AzBoneChain[] colliderChains;
        private float[] colliders;
        /**
         * Recomputed every frame by updateColliders before any collision runs.
         */
        private float particleRadius;
        /**
         * Per-frame counters read only by reportDebug.
         */
        private int groundClamps;
        private int colliderPushes;
        private int coherentAxisUses;
        private int clampedDeflections;
        private float maxAimAngle;

        /** Per-bone rotation axis from the previous frame (frame coherence). */
        private float[] axis;
        private boolean[] axisValid;

        /**
         * Called once after the chain resolves; sizes stay fixed for the life of this State.
         */
        void allocate(int points) {
            axis = new float[points * 3];
            axisValid = new boolean[points];
            position = new float[points * 3];
            previous = new float[points * 3];
            velocity = new float[points * 3];
            target = new float[points * 3];
        }
    }

    /** Fluent configuration for an {@link AzSpringBone}. */
    public static final class Builder<T> {
        private final String[] bones;
        private boolean hasTip;
        private float tipX, tipY, tipZ;
        /**
         * Defaults: moderate pull and damping, no gravity, full inertia.
         */
        private float stiffness = 0.20f;
        private float damping = 0.25f;
        private float gravity = 0.0f;
        private float inertia = 1.0f;
        private AzEntityModelSpace space = AzEntityModelSpace.DEFAULT;
        private final List<AzBoneConstraint> constraints = new ArrayList<>();
        private final List<AzSpringCollider> colliders = new ArrayList<>();
        private float radius;
        private boolean ground;
        private float maxDeflection = (float) Math.PI;

        private Builder(String[] bones) {
            // An empty chain is rejected when the builder is made, not at build().
            if (bones.length == 0) {
                throw new IllegalArgumentException("A spring chain needs at least one bone");
            }

            // Cloned so later changes to the caller's varargs array do not reach the spring.
            this.bones = bones.clone();
        }

        /**
         * Appends a simulated particle at a point on the last bone, given in
         * that bone's local model units, so the last bone is aimed too.
         */
        public Builder<T> tip(float x, float y, float z) {
            this.hasTip = true;
            this.tipX = x;
            this.tipY = y;
            this.tipZ = z;
            return this;
        }

        /** Spring pull back toward the animated pose, per tick, {@code [0, 1]}. */
        public Builder<T> stiffness(float stiffness) {
            this.stiffness = clamp01(stiffness);
            return this;
        }

        /** Velocity damping per tick, {@code [0, 1]}. */
        public Builder<T> damping(float damping) {
            this.damping = clamp01(damping);
            return this;
        }

        /** Downward acceleration per tick squared. */
        public Builder<T> gravity(float gravity) {
            // Not clamped; a negative value pushes the chain upward.
            this.gravity = gravity;
            return this;
        }

        /** How much entity motion drags the chain behind the body, {@code [0, 1]}. */
        public Builder<T> inertia(float inertia) {
            this.inertia = clamp01(inertia);
            return this;
        }

        /**
         * The model-space policy used to convert between model space and the
         * entity-local space the chain is simulated in.
         */
        public Builder<T> space(AzEntityModelSpace space) {
            this.space = Objects.requireNonNull(space, "space");
            return this;
        }

        /** Appends constraints applied to each bone after it is aimed. */
        public Builder<T> constraint(AzBoneConstraint... constraints) {
            // List.of rejects null elements with a NullPointerException.
            this.constraints.addAll(List.of(constraints));
            return this;
        }

        /** Appends sphere or capsule colliders that the chain is pushed out of. */
        public Builder<T> collider(AzSpringCollider... colliders) {
            this.colliders.addAll(List.of(colliders));
            return this;
        }

        /**
         * Collision radius of each particle, in model pixels, projected through
         * the same model-to-entity space as the colliders.
         */
        public Builder<T> radius(float pixels) {
            // Negative sizes become 0, which leaves only the collider's own radius as reach.
            this.radius = Math.max(0.0f, pixels);
            return this;
        }

        /** Treats the entity's origin height as a ground plane at the collision radius. */
        public Builder<T> ground(boolean ground) {
            this.ground = ground;
            return this;
        }

        /**
         * Caps how far each bone may be rotated toward its simulated point, in
         * degrees, clamped to {@code [1, 180]}. Defaults to {@code 180}.
         */
        public Builder<T> maxDeflection(float degrees) {
            // Example: 0 becomes 1° and 270 becomes 180°, stored in radians.
            this.maxDeflection = (float)Math.toRadians(Math.clamp(degrees, 1.0f, 180.0f));
            return this;
        }

        /**
         * Can be called repeatedly; each spring copies the current lists.
         */
        public AzSpringBone<T> build() {
            return new AzSpringBone<>(this);
        }

        private static float clamp01(float value) {
            return Math.clamp(value, 0.0f, 1.0f);
        }
    }
}
