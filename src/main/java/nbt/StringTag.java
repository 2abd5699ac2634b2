package nbt;

public class StringTag extends Tag {
	private final String value;

	public StringTag(String name, String value) {
		super(name);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "String(" + getName() + ")=" + value;
	}
}
