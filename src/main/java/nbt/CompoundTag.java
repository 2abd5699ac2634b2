package nbt;

import java.util.List;

/** A tag holding named child tags, in file order. */
public class CompoundTag extends Tag {
	private final List<Tag> value;

	public CompoundTag(String name, List<Tag> value) {
		super(name);
		this.value = value;
	}

	public List<Tag> getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "Compound(" + getName() + ")" + value;
	}
}
