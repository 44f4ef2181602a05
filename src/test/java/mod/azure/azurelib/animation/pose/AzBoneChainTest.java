package mod.azure.azurelib.animation.pose;

import static org.junit.jupiter.api.Assertions.*;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class AzBoneChainTest {

    private final AzBone root = new AzBone("root", null, 0, 16, 0);
    private final AzBone arm = new AzBone("arm", root, 0, 16, -16);
    private final AzBone hand = new AzBone("hand", arm, 0, 16, -32);
    private final AzPoseContext<Object> pose = new AzPoseContext<>(null, root, arm, hand);

    private static void assertPoint(float x, float y, float z, Vector3f actual) {
        assertEquals(0.0f, new Vector3f(x, y, z).distance(actual), 1e-5f, actual::toString);
    }

    @Test
    void turnsAimsAndCommitsInModelSpace() {
        AzBoneChain chain = AzBoneChain.resolve(pose, "arm", "hand");
        Vector3f point = new Vector3f();

        // A right-handed quarter turn about +y takes the arm from -z to -x, about its joint.
        chain.rotateAround(0, 0, 1, 0, (float) (Math.PI / 2));
        chain.joint(1, point);
        assertPoint(-1, 1, -1, point);
        // The hand's own frame turned with it: 16 pixels along its -z now run along -x.
        chain.pointOnBone(1, 0, 0, -16, point);
        assertPoint(-2, 1, -1, point);

        // A turn of the hand about the model's +z goes on from its turned parent: -x to -y.
        chain.rotateAround(1, 0, 0, 1, (float) (Math.PI / 2));
        chain.pointOnBone(1, 0, 0, -16, point);
        assertPoint(-1, 0, -1, point);

        // Aiming half-way turns by half the angle between the two directions.
        chain.aim(1, point, new Vector3f(-2, 1, -1), 0.5f);
        chain.pointOnBone(1, 0, 0, -16, point);
        assertPoint(-1 - (float) Math.sqrt(0.5), 1 - (float) Math.sqrt(0.5), -1, point);

        // Nothing reaches the bones until apply; reset drops what was not applied.
        assertEquals(0.0f, arm.rotation().angle());
        chain.apply();
        assertEquals(Math.PI / 2, arm.rotation().angle(), 1e-5);
        chain.rotateAround(0, 1, 0, 0, 1.0f);
        chain.reset();
        chain.joint(1, point);
        assertPoint(-1, 1, -1, point);

        assertNull(AzBoneChain.resolve(pose, "arm", "leg"));
    }
}
