package jp.selmelor.volumekeylauncher.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class ShellExecutor {

	/**
	 * Returns null when the process cannot be started, so callers must handle null as well as an
	 * empty list.
	 */
	public static ArrayList<String> execute(RootCheckCommand command) {
		ArrayList<String> output = new ArrayList<>();
		Process process;
		try {
			process = Runtime.getRuntime().exec(command.args);
		} catch (Exception e) {
			return null;
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(
				process.getInputStream()));

		try {
			String line;
			// A read failure ends the loop silently, and the lines read so far are still returned.
			while ((line = br.readLine()) != null) {
				output.add(line);
			}
		} catch (Exception e) {
		}

		return output;
	}

	public enum RootCheckCommand {

		/**
		 * Runs which to look up su; any output line means a path was found.
		 */
		check_su_binary(new String[] { "/system/xbin/which", "su" });

		String[] args;

		RootCheckCommand(String[] args) {
			this.args = args;
		}
	}
}
