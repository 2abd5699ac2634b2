package rootfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One line of "ls -l" output as the root shell prints it (toolbox, toybox, busybox or GNU):
 * type and mode, owner, group, size, date and name, with " -> target" for a link. A line that
 * is no entry, such as the "total" header, is not valid.
 */
public class FileEntry {
	private static final Pattern LINE = Pattern.compile(
			"^([dlcbsp-])([rwxsStT-]{9})[.+@]?\\s+(?:\\d+\\s+)?(\\S+)\\s+(\\S+)\\s+(?:(\\d+)(?:,\\s*\\d+)?\\s+)?"
					+ "(\\d{4}-\\d{2}-\\d{2}\\s+\\d{1,2}:\\d{2}(?::\\d{2}(?:\\.\\d+)?)?(?:\\s+[+-]\\d{4})?"
					+ "|\\S+\\s+\\d{1,2}\\s+(?:\\d{1,2}:\\d{2}|\\d{4}))\\s(.*)$");

	private boolean valid;
	private char type;
	private String mode = "";
	private String owner = "";
	private String group = "";
	private long size;
	private long time;
	private String name = "";
	private String path = "";
	private String linkTarget;

	public FileEntry(String line) {
		Matcher m = LINE.matcher(line == null ? "" : line.trim());
		if (!m.matches()) {
			return;
		}
		type = m.group(1).charAt(0);
		mode = m.group(2);
		owner = m.group(3);
		group = m.group(4);
		size = m.group(5) != null ? Long.parseLong(m.group(5)) : 0;
		time = parseTime(m.group(6).trim());
		name = m.group(7);
		if (type == 'l') {
			int index = name.indexOf(" -> ");
			if (index >= 0) {
				linkTarget = name.substring(index + 4);
				name = name.substring(0, index);
			}
		}
		path = name;
		valid = true;
	}

	private static long parseTime(String text) {
		String[] formats = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "MMM d HH:mm", "MMM d yyyy" };
		String plain = text.replaceAll("\\s+", " ").replaceAll("\\.\\d+", "").replaceAll(" [+-]\\d{4}$", "");
		for (String format : formats) {
			try {
				SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
				df.setLenient(false);
				Calendar c = Calendar.getInstance();
				c.setTime(df.parse(plain));
				if (!format.contains("yyyy")) {
					// "MMM d HH:mm" is ls's form for the last six months: the year is this one,
					// or the last one for a date that would lie ahead.
					Calendar now = Calendar.getInstance();
					c.set(Calendar.YEAR, now.get(Calendar.YEAR));
					if (c.after(now)) {
						c.add(Calendar.YEAR, -1);
					}
				}
				return c.getTimeInMillis();
			} catch (ParseException e) {
			}
		}
		return 0;
	}

	public boolean isValid() {
		return valid;
	}

	public String getName() {
		return name;
	}

	/** The full path once a ChildFileEntry has placed the entry in its folder, else the name. */
	public String getPath() {
		return path;
	}

	void setPath(String path) {
		this.path = path;
	}

	public boolean isDirectory() {
		return type == 'd';
	}

	public boolean isLink() {
		return type == 'l';
	}

	public String getLinkTarget() {
		return linkTarget;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/** Mode, owner and group as ls shows them, e.g. "rwxr-xr-x root sdcard". */
	public String getPermissions() {
		return mode + " " + owner + " " + group;
	}

	/** The mode alone, e.g. "rwxr-xr-x". */
	public String getPermissionText() {
		return mode;
	}

	public String getDateText() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(time);
	}
}
