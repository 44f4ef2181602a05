/*
 * Stand-in for the game's Entity, so the library builds and runs outside the game; the game supplies
 * the real class, and the library's jar leaves this one out. It keeps a position and a yaw for this
 * tick and the last one, and interpolates between them at a partial tick.
 */
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class Entity {
    private double xo, yo, zo, x, y, z;
    private float yRotO, yRot;

    /** Starts a new tick: this tick's position and yaw become the last tick's. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Yaw in degrees: 0 faces +z, 90 faces -x. */
    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public float getViewYRot(float partialTick) {
        return yRotO + (yRot - yRotO) * partialTick;
    }
}
