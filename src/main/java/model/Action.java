package model;

import entity.BaseDef;

/** A wall or boundary row (doors, fences): its two options, type, height and two face textures. */
public class Action extends BaseDef {
	public String command1;
	public String command2;
	public int type;
	public int height;
	public int frontTexture;
	public int backTexture;

	public String getCommand1() {
		return command1;
	}

	public String getCommand2() {
		return command2;
	}

	public String getOption1() {
		return getCommand1();
	}

	public String getOption2() {
		return getCommand2();
	}

	public int getType() {
		return type;
	}

	public int getHeight() {
		return height;
	}

	public int height() {
		return getHeight();
	}

	public int getFrontTexture() {
		return frontTexture;
	}

	public int getBackTexture() {
		return backTexture;
	}
}
