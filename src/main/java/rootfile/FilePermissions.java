package rootfile;

/**
 * Owner, group and mode of an entry, read from "rwxr-xr-x owner group" (a leading type letter is
 * allowed), and written back as the arguments of chown and chmod.
 */
public class FilePermissions {
	private String mode = "---------";
	private String owner = "";
	private String group = "";

	public FilePermissions(String permissions) {
		String[] parts = permissions.trim().split("\\s+");
		if (parts.length > 0) {
			mode = parts[0].length() > 9 ? parts[0].substring(parts[0].length() - 9) : parts[0];
		}
		if (parts.length > 1) {
			owner = parts[1];
		}
		if (parts.length > 2) {
			group = parts[2];
		}
	}

	/** "owner:group" for chown. */
	public StringBuilder buildChownCommand() {
		return new StringBuilder(owner).append(':').append(group);
	}

	/** The mode of perms as chmod's four octal digits, with setuid, setgid and sticky bits. */
	public StringBuilder buildChmodCommand(FilePermissions perms) {
		String m = perms.mode;
		int special = 0;
		int[] digits = new int[3];
		for (int i = 0; i < 3 && m.length() >= 3 * i + 3; i++) {
			char r = m.charAt(3 * i), w = m.charAt(3 * i + 1), x = m.charAt(3 * i + 2);
			digits[i] = (r == 'r' ? 4 : 0) + (w == 'w' ? 2 : 0)
					+ (x == 'x' || x == 's' || x == 't' ? 1 : 0);
			if (x == 's' || x == 'S' || x == 't' || x == 'T') {
				special |= 4 >> i;
			}
		}
		return new StringBuilder().append(special).append(digits[0]).append(digits[1]).append(digits[2]);
	}
}
