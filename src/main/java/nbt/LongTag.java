package nbt;

public class LongTag extends Tag {
	private final long value;

	public LongTag(String name, long value) {
		super(name);
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "Long(" + getName() + ")=" + value;
	}
}
