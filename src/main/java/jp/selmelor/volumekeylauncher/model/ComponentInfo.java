/*
 * Mutable holder pairing a package name with a class name; both stay null until their setters are
 * called.
 */
package jp.selmelor.volumekeylauncher.model;

public class ComponentInfo {
	private String packageName;
	private String className;

	public String getClassName() {
		return className;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setClassName(String name) {
		className = name;
	}

	public void setPackageName(String name) {
		packageName = name;
	}

}
