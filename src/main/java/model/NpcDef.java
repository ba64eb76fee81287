package model;

import entity.BaseDef;

/** An NPC row: commands, combat stats, the animation ids of its 12 body slots, colours and sizes. */
public class NpcDef extends BaseDef {
	public String command1;
	public String command2;
	public int attack;
	public int strength;
	public int hits;
	public int defense;
	public boolean attackable;
	public int[] sprites;
	public int hairColour;
	public int topColour;
	public int bottomColour;
	public int skinColour;
	/** The sprite's width and height. */
	public int camera1;
	public int camera2;
	public int walkModel;
	public int combatModel;
	public int combatSprite;
	public boolean playerComposite;

	public String getCommand1() {
		return command1;
	}

	public String getCommand2() {
		return command2;
	}

	public int getWidth() {
		return camera1;
	}

	public int getHeight() {
		return camera2;
	}

	/** Drawn from player body parts, as a player is. */
	public boolean isPlayerComposite() {
		return playerComposite;
	}
}
