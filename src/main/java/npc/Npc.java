package npc;

/** An NPC a mob targets (Mob.target). */
public final class Npc {
}
