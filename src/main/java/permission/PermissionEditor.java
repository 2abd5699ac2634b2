package permission;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.test.flashtest.util.AppLog;

/**
 * Asks the root shell for access: su runs "id", which must answer as uid 0.
 */
public abstract class PermissionEditor {

	/** True when su ran and answered as root; with waitForExit the shell's exit code must be 0 too. */
	public static boolean obtainRootAccess(boolean waitForExit) {
		try {
			Process process = new ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start();
			process.getOutputStream().close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = reader.readLine();
			reader.close();
			boolean root = line != null && line.contains("uid=0");
			return waitForExit ? root && process.waitFor() == 0 : root;
		} catch (Exception e) {
			AppLog.logThrowable(e);
			return false;
		}
	}
}
