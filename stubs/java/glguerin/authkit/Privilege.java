/*
 * Stand-in for glguerin's AuthKit (macOS authorization services), with the members the code calls.
 */
package glguerin.authkit;

/**
 * A named right, such as "system.privilege.admin".
 */
public class Privilege {
	private final String name;

	public Privilege(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
