/*
 * Holds one scenery object's definition in public fields read through getters; getOption1 and
 * getAction both return command1, getOption2 returns command2, and getLength returns height, so
 * each of these aliases always agrees with its field.
 */
package model;

import entity.BaseDef;

/** A scenery object row: its two options, type, footprint in tiles and model. */
public class ObjectDefinition extends BaseDef {
	public String command1;
	public String command2;
	public int type;
	public int width;
	public int height;
	public String modelName;
	public int modelIndex;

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

	public String getAction() {
		return getCommand1();
	}

	public int getType() {
		return type;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getLength() {
		return getHeight();
	}

	public String getModelName() {
		return modelName;
	}
}
