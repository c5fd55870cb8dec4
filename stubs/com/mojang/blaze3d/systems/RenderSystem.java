// Stand-in for Mojang's RenderSystem: global render state; blending decides whether texture draws keep their alpha.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    public static boolean blend;

    public static void enableBlend() {
        blend = true;
    }
}
