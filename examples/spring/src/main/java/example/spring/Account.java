/*
 * A plain bean with a name and an admin flag; its public setters are what let request binding set
 * either field.
 */
package example.spring;

/**
 * The command object Spring binds request parameters onto; isAdmin is the field no request should be able to set.
 */
public class Account {

	private String name;
	private boolean admin;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
}
