package mod.azure.azurelib.animation.pose;

/** Changes a model's pose after the animation has written it, once a frame. */
@FunctionalInterface
public interface AzPoseModifier<T> {

    void apply(AzPoseContext<T> pose);
}
