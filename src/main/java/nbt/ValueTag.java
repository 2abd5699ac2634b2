package nbt;

/**
 * A tag of the other NBT types (short, float, double, arrays and lists); its value is the boxed
 * number, the array or the list of tags.
 */
public class ValueTag extends Tag {
	private final Object value;

	public ValueTag(String name, Object value) {
		super(name);
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "Tag(" + getName() + ")=" + value;
	}
}
