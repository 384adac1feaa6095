package jp.selmelor.volumekeylauncher.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import eu.chainfire.libsuperuser.Debug;
import eu.chainfire.libsuperuser.StreamGobbler;
import jp.selmelor.volumekeylauncher.data.SystemValues;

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
		} finally {
			// Ends the process and closes its streams.
			process.destroy();
		}

		return output;
	}

	/**
	 * Runs the command in a root shell and waits for the shell to end. Returns the lines it
	 * printed, or null when the shell cannot be started or run to its end.
	 */
	public static ArrayList<String> runCommand(String command) {
		ArrayList<String> output = new ArrayList<>();
		try {
			Process process = Runtime.getRuntime().exec(SystemValues.rootShellCommand);
			StreamGobbler stdout = new StreamGobbler("-", process.getInputStream(), output);
			StreamGobbler stderr = new StreamGobbler("*", process.getErrorStream(), null);
			stdout.start();
			stderr.start();

			DataOutputStream stdin = new DataOutputStream(process.getOutputStream());
			Debug.logCommand(command);
			stdin.write((command + "\n").getBytes("UTF-8"));
			stdin.write((SystemValues.exitCommand + "\n").getBytes("UTF-8"));
			stdin.flush();
			stdin.close();

			process.waitFor();
			// The gobblers end with the streams, so every line is in output once both are joined.
			stdout.join();
			stderr.join();
			process.destroy();
		} catch (Exception e) {
			return null;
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
