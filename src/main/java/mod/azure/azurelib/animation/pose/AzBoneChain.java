/*
 * A working copy of the local rotations of named bones, from root to tip. Each bone's model
 * transform is its parent's transform followed by its own rotation about its pivot; the bones of the
 * chain use their working rotation, so every call sees the turns made before it, and apply commits
 * them to the bones. Positions come out in model space in blocks: a pixel is 0.0625.
 */
package mod.azure.azurelib.animation.pose;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

public final class AzBoneChain {

    public static final float PIXEL = 0.0625f;
    private static final Quaternionfc IDENTITY = new Quaternionf();

    private final AzBone[] bones;
    private final Quaternionf[] rotations;

    /** Scratch, rewritten by every call. */
    private final Matrix4f matrix = new Matrix4f();
    private final Quaternionf turn = new Quaternionf();
    private final Quaternionf parent = new Quaternionf();
    private final Vector3f u = new Vector3f();
    private final Vector3f v = new Vector3f();

    private AzBoneChain(AzBone[] bones) {
        this.bones = bones;
        this.rotations = new Quaternionf[bones.length];
        for (int i = 0; i < bones.length; i++) {
            rotations[i] = new Quaternionf(bones[i].rotation());
        }
    }

    /** The pose's bones of those names, or null when the model lacks any of them. */
    public static AzBoneChain resolve(AzPoseContext<?> pose, String... names) {
        AzBone[] bones = new AzBone[names.length];
        for (int i = 0; i < names.length; i++) {
            bones[i] = pose.bone(names[i]);
            if (bones[i] == null) {
                return null;
            }
        }
        return new AzBoneChain(bones);
    }

    public int size() {
        return bones.length;
    }

    /** Reloads the working rotations from the bones, i.e. this frame's animated pose. */
    public void reset() {
        for (int i = 0; i < bones.length; i++) {
            rotations[i].set(bones[i].rotation());
        }
    }

    /** Commits the working rotations to the bones. */
    public void apply() {
        for (int i = 0; i < bones.length; i++) {
            bones[i].rotation().set(rotations[i]);
        }
    }

    /** Bone i's pivot in model space. */
    public void joint(int i, Vector3f dest) {
        pointOnBone(i, 0.0f, 0.0f, 0.0f, dest);
    }

    /** A point given in pixels from bone i's pivot, in the bone's own frame, to model space. */
    public void pointOnBone(int i, float x, float y, float z, Vector3f dest) {
        transform(bones[i]).transformPosition(dest.set(bones[i].pivot()).add(x, y, z)).mul(PIXEL);
    }

    /** Turns bone i, and so its children, about its joint around a unit model-space axis. */
    public void rotateAround(int i, float ax, float ay, float az, float radians) {
        turn(i, turn.rotationAxis(radians, ax, ay, az));
    }

    /** Turns bone i about its joint so the direction to from points to to, by weight in [0, 1]. */
    public void aim(int i, Vector3f from, Vector3f to, float weight) {
        joint(i, u);
        v.set(to).sub(u);
        u.negate().add(from);
        turn(i, IDENTITY.slerp(turn.rotationTo(u, v), weight, turn));
    }

    public void constrain(int i, AzBoneConstraint constraint) {
        constraint.constrain(rotations[i]);
    }

    /** Applies a model-space turn to bone i's local rotation: parent⁻¹ · turn · parent · local. */
    private void turn(int i, Quaternionfc modelTurn) {
        transform(bones[i].parent()).getNormalizedRotation(parent);
        rotations[i].premul(parent).premul(modelTurn).premul(parent.conjugate()).normalize();
    }

    /** The bone's model transform in pixels, into the scratch matrix; identity for no bone. */
    private Matrix4f transform(AzBone bone) {
        if (bone == null) {
            return matrix.identity();
        }
        Vector3f pivot = bone.pivot();
        return transform(bone.parent()).translate(pivot).rotate(rotation(bone)).translate(-pivot.x, -pivot.y, -pivot.z);
    }

    private Quaternionf rotation(AzBone bone) {
        for (int i = 0; i < bones.length; i++) {
            if (bones[i] == bone) {
                return rotations[i];
            }
        }
        return bone.rotation();
    }
}
