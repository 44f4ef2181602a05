package mod.azure.azurelib.animation.pose.secondary;

import static org.junit.jupiter.api.Assertions.*;

import mod.azure.azurelib.animation.pose.AzBone;
import mod.azure.azurelib.animation.pose.AzBoneChain;
import mod.azure.azurelib.animation.pose.AzEntityModelSpace;
import mod.azure.azurelib.animation.pose.AzPoseContext;
import mod.azure.azurelib.animation.pose.debug.AzPoseDebug;

import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AzSpringBoneTest {

    // A body facing +z with a tail running back along -z, 6 pixels a bone, 12 pixels up.
    private final AzBone body = new AzBone("body", null, 0, 12, 0);
    private final AzBone tail1 = new AzBone("tail1", body, 0, 12, -6);
    private final AzBone tail2 = new AzBone("tail2", tail1, 0, 12, -12);
    private final AzBone tail3 = new AzBone("tail3", tail2, 0, 12, -18);
    private final Entity entity = new Entity();

    @BeforeAll
    static void debugOn() {
        AzPoseDebug.setEnabled(true);
    }

    private <T> AzPoseContext<T> pose(T animatable) {
        return new AzPoseContext<>(animatable, body, tail1, tail2, tail3);
    }

    private static AzSpringBone.Builder<Object> tail() {
        return AzSpringBone.chain("tail1", "tail2", "tail3").tip(0, 0, -6);
    }

    /** One frame: the animation writes a straight tail, then the spring runs as "tail". */
    private <T> AzPoseDebug.Spring frame(AzPoseContext<T> pose, AzSpringBone<T> spring, double deltaTicks, boolean discontinuous) {
        tail1.rotation().identity();
        tail2.rotation().identity();
        tail3.rotation().identity();
        pose.frame(1.0f, deltaTicks, discontinuous);
        pose.run("tail", spring);
        return AzPoseDebug.current().spring("tail");
    }

    /** Moves the entity by a tick. */
    private void move(double x, double y, double z) {
        entity.tick();
        entity.setPos(x, y, z);
    }

    /** A point in pixels on the named bone as the model now stands, in model space. */
    private Vector3f point(AzPoseContext<?> pose, String bone, float x, float y, float z) {
        Vector3f point = new Vector3f();
        AzBoneChain.resolve(pose, bone).pointOnBone(0, x, y, z, point);
        return point;
    }

    private static double degrees(AzBone bone) {
        return Math.toDegrees(bone.rotation().angle());
    }

    @Test
    void builderRules() {
        assertThrows(IllegalArgumentException.class, () -> AzSpringBone.chain());
        assertThrows(NullPointerException.class, () -> AzSpringBone.chain("tail1").space(null));

        int[] calls = {0};
        AzSpringBone.Builder<Object> builder = AzSpringBone.chain("tail1", "tail2", "tail3").inertia(5)
                .constraint(rotation -> calls[0]++);
        AzSpringBone<Object> spring = builder.build();
        builder.constraint(rotation -> calls[0]++);

        AzPoseContext<Object> pose = pose(entity);
        frame(pose, spring, 1, false);
        move(0.5, 0, 0);
        // Inertia is clamped to 1, so the chain shifts by the move itself.
        assertEquals(0.5f, frame(pose, spring, 1, false).shift(), 1e-6f);
        // Without a tip two bones are aimed a frame, each under the one constraint built in.
        assertEquals(4, calls[0]);
    }

    @Test
    void trailsTheEntityThenSettlesAndSnapsOnDiscontinuity() {
        AzPoseContext<Object> pose = pose(entity);
        AzSpringBone<Object> spring = tail().build();
        assertTrue(frame(pose, spring, 1, false).reset());
        assertEquals(0.0, degrees(tail1), 1e-3);

        for (int tick = 1; tick <= 10; tick++) {
            move(tick * 0.2, 0, 0);
            frame(pose, spring, 1, false);
        }
        // Walking toward +x drags the tail toward -x.
        assertTrue(point(pose, "tail3", 0, 0, -6).x < -0.1f);
        assertTrue(degrees(tail1) > 5.0);

        for (int tick = 0; tick < 80; tick++) {
            move(2, 0, 0);
            frame(pose, spring, 1, false);
        }
        for (AzBone bone : new AzBone[] {tail1, tail2, tail3}) {
            assertEquals(0.0, degrees(bone), 0.5);
        }

        move(3, 0, 0);
        assertTrue(frame(pose, spring, 1, true).reset());
        assertEquals(0.0, degrees(tail1), 1e-3);
    }

    /** The tail's rotations after a first frame, a move of half a block, and frames of these deltas. */
    private float[] afterMove(double... deltas) {
        Entity walker = new Entity();
        AzPoseContext<Object> pose = pose(walker);
        AzSpringBone<Object> spring = tail().gravity(0.05f).build();
        frame(pose, spring, 1, false);
        walker.setPos(0.5, 0, 0);
        for (double delta : deltas) {
            frame(pose, spring, delta, false);
        }
        return new float[] {tail1.rotation().x, tail1.rotation().y, tail2.rotation().x, tail2.rotation().y, tail3.rotation().x, tail3.rotation().y};
    }

    @Test
    void simulatesInStepsOfAtMostOneTick() {
        assertArrayEquals(afterMove(1, 1, 0.5), afterMove(2.5), 1e-6f);
    }

    @Test
    void collidersAndGroundPushTheChainOut() {
        // A sphere of 2 pixels, 1 pixel below tail2's joint, pushes the joint out of it.
        AzPoseContext<Object> pose = pose(entity);
        AzSpringCollider sphere = new AzSpringCollider("body", AzSpringCollider.Shape.SPHERE, 0, -1, -12, 0, 0, 0, 2);
        AzSpringBone<Object> spring = tail().collider(sphere).build();
        for (int i = 0; i < 20; i++) {
            frame(pose, spring, 1, false);
        }
        assertTrue(AzPoseDebug.current().spring("tail").colliderPushes() > 0);
        assertTrue(point(pose, "tail2", 0, 0, 0).distance(point(pose, "body", 0, -1, -12)) > 2 * 0.0625f - 1e-4f);

        // A capsule across tail3's joint from x = -4 to 4: its start alone would not touch.
        pose = pose(entity);
        AzSpringCollider capsule = new AzSpringCollider("body", AzSpringCollider.Shape.CAPSULE, -4, -1, -18, 4, -1, -18, 2);
        spring = tail().collider(capsule).build();
        for (int i = 0; i < 20; i++) {
            frame(pose, spring, 1, false);
        }
        assertTrue(point(pose, "tail3", 0, 0, 0).distance(point(pose, "body", 0, -1, -18)) > 2 * 0.0625f - 1e-4f);

        // With the body pitched down, the animated tail runs into the ground, which holds it up.
        body.rotation().rotationX(-1.0f);
        pose = pose(entity);
        assertTrue(point(pose, "tail3", 0, 0, -6).y < -0.4f);
        spring = tail().ground(true).radius(1).build();
        AzPoseDebug.Spring report = null;
        for (int i = 0; i < 20; i++) {
            report = frame(pose, spring, 1, false);
        }
        // The tip rests one particle radius (a pixel) above the ground.
        assertEquals(0.0625f, point(pose, "tail3", 0, 0, -6).y, 1e-3f);
        assertTrue(report.groundClamps() > 0);
        assertTrue(report.heldByGround() > 0);
    }

    @Test
    void aimLimits() {
        // maxDeflection(0) is clamped to 1°, which then caps each bone's turn; the constraint
        // runs on each of the three aimed bones a frame.
        int[] calls = {0};
        AzPoseContext<Object> pose = pose(entity);
        AzSpringBone<Object> spring = tail().maxDeflection(0).constraint(rotation -> calls[0]++).build();
        frame(pose, spring, 1, false);
        move(0.5, 0, 0);
        assertTrue(frame(pose, spring, 1, false).clampedDeflections() > 0);
        for (AzBone bone : new AzBone[] {tail1, tail2, tail3}) {
            assertEquals(1.0, degrees(bone), 1e-3);
        }
        assertEquals(6, calls[0]);

        // A sideways step leaves an axis; then stepping two blocks back folds the tail over the
        // body, past 150°, and the old axis is kept, the tail still reaching its point in front.
        entity.setPos(0, 0, 0);
        pose = pose(entity);
        spring = tail().build();
        frame(pose, spring, 1, false);
        move(0.1, 0, 0);
        frame(pose, spring, 1, false);
        move(0.1, 0, -2);
        AzPoseDebug.Spring report = frame(pose, spring, 1, false);
        assertTrue(report.coherentAxisUses() > 0);
        assertTrue(report.maxAimDegrees() > 150);
        assertTrue(point(pose, "tail3", 0, 0, -6).z > 0.5f);
    }

    @Test
    void missingBonesAreSkipped() {
        // A chain naming a bone the model lacks leaves the pose alone and reports nothing.
        AzPoseContext<Object> pose = pose(entity);
        AzSpringBone<Object> spring = AzSpringBone.chain("tail1", "wing").build();
        AzPoseDebug.Spring before = AzPoseDebug.current().spring("tail");
        frame(pose, spring, 1, false);
        tail1.rotation().rotationX(0.3f);
        move(0.5, 0, 0);
        pose.run("tail", spring);
        assertEquals(0.3f, tail1.rotation().angle(), 1e-6f);
        assertSame(before, AzPoseDebug.current().spring("tail"));

        // A collider on a missing bone is skipped, however large.
        pose = pose(entity);
        spring = tail().collider(new AzSpringCollider("wing", AzSpringCollider.Shape.SPHERE, 0, 0, 0, 0, 0, 0, 100)).build();
        frame(pose, spring, 1, false);
        move(1, 0, 0);
        assertEquals(0, frame(pose, spring, 1, false).colliderPushes());
        assertTrue(degrees(tail1) > 1.0);
    }

    @Test
    void debugReportsEachFrame() {
        AzPoseContext<Object> pose = pose(entity);
        AzSpringBone<Object> spring = tail().build();
        AzPoseDebug.Spring first = frame(pose, spring, 1, false);
        assertTrue(first.reset());
        assertEquals(3, first.particles());
        assertEquals(0.0f, first.shift());

        move(0.3, 0, 0.4);
        AzPoseDebug.Spring second = frame(pose, spring, 0.5, false);
        assertFalse(second.reset());
        assertTrue(second.finite());
        assertEquals(0.5f, second.shift(), 1e-6f);
        assertEquals(0.5f, second.deltaTicks());
        assertTrue(second.maxSpeed() > 0 && second.maxLag() > 0 && second.maxAimDegrees() > 0);

        // Another id on the same context keeps its own state, so it starts with a reset.
        pose.run("other", spring);
        assertTrue(AzPoseDebug.current().spring("other").reset());

        AzPoseDebug.setEnabled(false);
        try {
            move(1, 0, 0);
            assertSame(second, frame(pose, spring, 1, false));
        } finally {
            AzPoseDebug.setEnabled(true);
        }
    }

    @Test
    void withoutAnEntityOrInAnotherSpace() {
        // Not an entity: simulated in model space with no inertia; gravity still bends the tail.
        AzPoseContext<String> statue = pose("statue");
        AzSpringBone<String> drooping = AzSpringBone.<String>chain("tail1", "tail2", "tail3").tip(0, 0, -6).gravity(0.05f).build();
        AzPoseDebug.Spring report = null;
        for (int i = 0; i < 10; i++) {
            report = frame(statue, drooping, 1, false);
        }
        assertEquals(0.0f, report.shift());
        assertTrue(point(statue, "tail3", 0, 0, -6).y < 0.5f);

        // DEFAULT turns the model with the entity's yaw: at 90° the model's front (+z) faces -x.
        entity.setYRot(90);
        entity.tick();
        Vector3f front = new Vector3f(0, 0, 1);
        AzEntityModelSpace.DEFAULT.modelToEntity(entity, 1.0f, front);
        assertEquals(-1.0f, front.x, 1e-6f);
        AzEntityModelSpace.DEFAULT.entityToModel(entity, 1.0f, front);
        assertEquals(1.0f, front.z, 1e-6f);

        // So turning the entity makes the tail trail, where a space that ignores the yaw does not.
        AzEntityModelSpace fixed = new AzEntityModelSpace() {
            @Override
            public void modelToEntity(Entity entity, float partialTick, Vector3f point) {}

            @Override
            public void entityToModel(Entity entity, float partialTick, Vector3f point) {}
        };
        for (AzEntityModelSpace space : new AzEntityModelSpace[] {AzEntityModelSpace.DEFAULT, fixed}) {
            AzPoseContext<Object> pose = pose(entity);
            AzSpringBone<Object> spring = tail().space(space).build();
            frame(pose, spring, 1, false);
            entity.setYRot(entity.getViewYRot(1.0f) + 30);
            entity.tick();
            frame(pose, spring, 1, false);
            assertEquals(space == fixed, degrees(tail1) < 1e-3);
        }
    }
}
