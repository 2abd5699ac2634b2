package nbt;

public class ByteTag extends Tag {
	private final byte value;

	public ByteTag(String name, byte value) {
		super(name);
		this.value = value;
	}

	public byte getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "Byte(" + getName() + ")=" + value;
	}
}
