package app.files;

import java.io.File;
import java.io.IOException;

public abstract class PathUtils 
{
	/**
	 * True when child equals parent or continues it right after a separator: "/a/b" is under "/a",
	 * but "/ab" is not. The comparison is case-sensitive.
	 */
	public static boolean isChildPath(String parent, String child)
	{
		if (parent.length() > child.length()) //부모가 자식보다 길면 자식이 될수 없다.
			return false;
		String retStr = child.substring(0, parent.length());
		
		//부모와 자식의 앞부분이 일치하지 않으면 자식이 될수 없다.
		if (!retStr.equals(parent))
			return false;
		
		if (parent.length() == child.length()) 
			return true;
		
		//0-5까지 즉 length각 6일때 0-5를 비교하기때문에 index가 6인것이 \\인지를 비교해야 한다.
		if (!(child.charAt(parent.length()) == File.separatorChar)) 
			return false;
		
		return true;
	}
	
	public static boolean isSymbolicLink(File file) throws IOException
	{
		if (file == null)
			throw new NullPointerException("File must not be null");
		// Only the parent chain is resolved, so a link in some directory above the file does not
		// make this true; just the last name decides.
		if (file.getParent() != null)
		{
			File parentDir = file.getParentFile().getCanonicalFile();
			file = new File(parentDir, file.getName());
		}
		
		return !file.getCanonicalFile().equals(file.getAbsoluteFile());
	}
}
