package nbt;

/**
 * A named tag of NBT (the binary format of Minecraft level data).
 */
public abstract class Tag {
	private final String name;

	protected Tag(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
