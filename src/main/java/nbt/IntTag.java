package nbt;

public class IntTag extends Tag {
	private final int value;

	public IntTag(String name, int value) {
		super(name);
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "Int(" + getName() + ")=" + value;
	}
}
