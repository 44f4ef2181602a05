/*
 * One per animatable's model, kept as long as the model: it holds the model's bones by name and
 * each modifier's state, so the state carries from frame to frame. Whoever renders calls frame with
 * the frame's timing, then run for each modifier under its id.
 */
package mod.azure.azurelib.animation.pose;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class AzPoseContext<T> {

    private final T animatable;
    private final Map<String, AzBone> bones = new HashMap<>();
    private final Map<String, Object> states = new HashMap<>();
    private float partialTick;
    private double deltaTicks;
    private boolean discontinuous;
    private String modifierId;

    public AzPoseContext(T animatable, AzBone... bones) {
        this.animatable = animatable;
        for (AzBone bone : bones) {
            this.bones.put(bone.name(), bone);
        }
    }

    /**
     * Sets this frame's timing: the partial tick, the ticks since the last frame, and whether the
     * pose jumped (a teleport, a new animation) so modifiers should not carry motion across it.
     */
    public void frame(float partialTick, double deltaTicks, boolean discontinuous) {
        this.partialTick = partialTick;
        this.deltaTicks = deltaTicks;
        this.discontinuous = discontinuous;
    }

    /** Applies the modifier to this pose under its id, which keys its state. */
    public void run(String modifierId, AzPoseModifier<T> modifier) {
        this.modifierId = modifierId;
        modifier.apply(this);
    }

    /** The running modifier's state in this context, made on its first use. */
    @SuppressWarnings("unchecked")
    public <S> S state(Supplier<S> factory) {
        return (S) states.computeIfAbsent(modifierId, id -> factory.get());
    }

    /** Null when the model has no bone of that name. */
    public AzBone bone(String name) {
        return bones.get(name);
    }

    public T animatable() {
        return animatable;
    }

    public float partialTick() {
        return partialTick;
    }

    public double deltaTicks() {
        return deltaTicks;
    }

    public boolean isDiscontinuous() {
        return discontinuous;
    }

    public String modifierId() {
        return modifierId;
    }
}
