/*
 * The library's start: plays the part of a mod and of the game for a spring tail. It makes a body
 * with a three-bone tail, walks and turns the entity for a second, then stops it, and prints each
 * frame's tail rotations with the spring's debug report.
 */
package example;

import mod.azure.azurelib.animation.pose.AzBone;
import mod.azure.azurelib.animation.pose.AzBoneConstraint;
import mod.azure.azurelib.animation.pose.AzPoseContext;
import mod.azure.azurelib.animation.pose.debug.AzPoseDebug;
import mod.azure.azurelib.animation.pose.secondary.AzSpringBone;
import mod.azure.azurelib.animation.pose.secondary.AzSpringCollider;

import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

public final class SpringTailExample {

    public static void main(String[] args) {
        // The model faces +z; the tail runs back along -z from the body's rear, 6 pixels a bone.
        AzBone body = new AzBone("body", null, 0, 12, 0);
        AzBone tail1 = new AzBone("tail1", body, 0, 12, -6);
        AzBone tail2 = new AzBone("tail2", tail1, 0, 12, -12);
        AzBone tail3 = new AzBone("tail3", tail2, 0, 12, -18);
        AzBone[] tail = {tail1, tail2, tail3};
        Entity entity = new Entity();
        AzPoseContext<Entity> pose = new AzPoseContext<>(entity, body, tail1, tail2, tail3);

        // The tail may not pitch more than 40° at any joint.
        AzBoneConstraint pitchLimit = rotation -> {
            Vector3f angles = rotation.getEulerAnglesXYZ(new Vector3f());
            float limit = (float) Math.toRadians(40);
            rotation.rotationXYZ(Math.clamp(angles.x, -limit, limit), angles.y, angles.z);
        };
        AzSpringBone<Entity> spring = AzSpringBone.<Entity>chain("tail1", "tail2", "tail3")
                .tip(0, 0, -6)
                .damping(0.5f)
                .gravity(0.01f)
                .collider(new AzSpringCollider("body", AzSpringCollider.Shape.SPHERE, 0, 0, 0, 0, 0, 0, 5))
                .radius(0.5f)
                .ground(true)
                .maxDeflection(60)
                .constraint(pitchLimit)
                .build();
        AzPoseDebug.setEnabled(true);

        // Two frames a tick: the entity walks forward and turns left for 20 ticks, then stands.
        float yaw = 0;
        double x = 0;
        double z = 0;
        for (int tick = 0; tick < 60; tick++) {
            entity.tick();
            if (tick < 20) {
                yaw -= 6;
                x -= Math.sin(Math.toRadians(yaw)) * 0.2;
                z += Math.cos(Math.toRadians(yaw)) * 0.2;
                entity.setPos(x, 0, z);
                entity.setYRot(yaw);
            }
            for (int frame = 0; frame < 2; frame++) {
                for (AzBone bone : tail) {
                    bone.rotation().identity(); // the animation's pose: a straight tail
                }
                pose.frame(frame * 0.5f, 0.5, false);
                pose.run("tail", spring);

                StringBuilder line = new StringBuilder(String.format("tick %2d.%d", tick, frame * 5));
                for (AzBone bone : tail) {
                    Vector3f angles = bone.rotation().getEulerAnglesXYZ(new Vector3f());
                    line.append(String.format("  %s %6.1f %6.1f %6.1f", bone.name(),
                            Math.toDegrees(angles.x), Math.toDegrees(angles.y), Math.toDegrees(angles.z)));
                }
                System.out.println(line.append("  ").append(AzPoseDebug.current().spring("tail")));
            }
        }
    }
}
