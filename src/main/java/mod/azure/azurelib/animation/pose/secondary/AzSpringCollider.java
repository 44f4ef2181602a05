package mod.azure.azurelib.animation.pose.secondary;

/**
 * A sphere or capsule on a bone that a spring chain is pushed out of. Start and end are in pixels
 * from the bone's pivot, in the bone's own frame; a sphere uses the start alone. The radius is in
 * pixels.
 */
public record AzSpringCollider(
        String bone,
        Shape shape,
        float startX,
        float startY,
        float startZ,
        float endX,
        float endY,
        float endZ,
        float radius
) {

    public enum Shape {
        SPHERE,
        CAPSULE
    }
}
