package mod.azure.azurelib.animation.pose;

import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

/**
 * Converts points between model space and entity space. Entity space has world axes, the entity's
 * feet as origin and blocks as unit; model space is the model's own frame, also in blocks. Each
 * method converts the point in place and is the exact inverse of the other.
 */
public interface AzEntityModelSpace {

    /** Turns the model with the entity's yaw at the partial tick, about its feet. */
    AzEntityModelSpace DEFAULT = new AzEntityModelSpace() {
        @Override
        public void modelToEntity(Entity entity, float partialTick, Vector3f point) {
            point.rotateY((float) Math.toRadians(-entity.getViewYRot(partialTick)));
        }

        @Override
        public void entityToModel(Entity entity, float partialTick, Vector3f point) {
            point.rotateY((float) Math.toRadians(entity.getViewYRot(partialTick)));
        }
    };

    void modelToEntity(Entity entity, float partialTick, Vector3f point);

    void entityToModel(Entity entity, float partialTick, Vector3f point);
}
