package mod.azure.azurelib.animation.pose;

import org.joml.Quaternionf;

/** An authored limit on a bone's local rotation, applied by a modifier after it turns the bone. */
@FunctionalInterface
public interface AzBoneConstraint {

    /** Limits the local rotation in place. */
    void constrain(Quaternionf rotation);
}
