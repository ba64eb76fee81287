package entity;

/** What every definition row has: its id (the index in its table), name and description. */
public class BaseDef {
	public int id;
	public String name;
	public String description;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
