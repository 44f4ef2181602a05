package mod.azure.azurelib.animation.pose;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A bone of a model. The pivot is in model pixels and does not move; the rotation is local to the
 * parent and turns the bone and its children about the pivot. The animation writes the rotation
 * each frame before the pose modifiers run.
 */
public record AzBone(String name, AzBone parent, Vector3f pivot, Quaternionf rotation) {

    public AzBone(String name, AzBone parent, float pivotX, float pivotY, float pivotZ) {
        this(name, parent, new Vector3f(pivotX, pivotY, pivotZ), new Quaternionf());
    }
}
