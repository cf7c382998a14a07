package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's EntityRenderState: what an entity renderer draws an entity from. */
public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float width;
    public float height;
    public Identifier texture;
    public Component nameTag;
    public List<Object> leashStates;
    public boolean displayFireAnimation;
    public final List<Object> shadowPieces = new ArrayList<>();
    public int lightCoords;
    public int outlineColor;
}
