package animation;

/**
 * An animation row: a named block of sprites starting at number (its base), drawn for a player,
 * an NPC or a piece of equipment (category), tinted by its colours; hasA and hasF add the
 * attack (3) and fight (9) frames to the 15 walking ones.
 */
public class Animation {
	public String name;
	public String category;
	public int charColour;
	public int blueMask;
	public int genderModel;
	public boolean hasA;
	public boolean hasF;
	public int number;

	public Animation() {
	}

	public Animation(String name, String category, int charColour, int blueMask, int genderModel, boolean hasA,
			boolean hasF, int number) {
		this.name = name;
		this.category = category;
		this.charColour = charColour;
		this.blueMask = blueMask;
		this.genderModel = genderModel;
		this.hasA = hasA;
		this.hasF = hasF;
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public int getCharColour() {
		return charColour;
	}

	public int getColour() {
		return getCharColour();
	}

	public int getBlueMask() {
		return blueMask;
	}

	public int getGenderModel() {
		return genderModel;
	}

	public boolean hasA() {
		return hasA;
	}

	public boolean hasF() {
		return hasF;
	}

	public int getNumber() {
		return number;
	}

	public int getBase() {
		return getNumber();
	}

	/** A named row with a sprite block. */
	public boolean isValid() {
		return name != null && number >= 0;
	}
}
