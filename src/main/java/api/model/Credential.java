/*
 * Immutable holder of a user, a password and an optional token, with value equality over all three
 * fields so credentials can be compared or used as hash keys.
 */
package api.model;

public class Credential
{
	private String	user;
	private String	password;
	private String	token;

	/**
	 * Leaves token null, so this credential equals only others whose token is also null.
	 */
	public Credential(String user, String password)
	{
		this.user = user;
		this.password = password;
		this.token = null;
	}

	public Credential(String user, String password, String token)
	{
		this.user = user;
		this.password = password;
		this.token = token;
	}

	public String getToken()
	{
		return token;
	}

	public String getPassword()
	{
		return password;
	}

	public String getUser()
	{
		return user;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Credential other = (Credential) obj;
		// Each field is compared null-safely; two nulls count as equal.
		if (token == null)
		{
			if (other.token != null)
				return false;
		}
		else if (!token.equals(other.token))
			return false;
		if (password == null)
		{
			if (other.password != null)
				return false;
		}
		else if (!password.equals(other.password))
			return false;
		if (user == null)
		{
			if (other.user != null)
				return false;
		}
		else if (!user.equals(other.user))
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Null fields hash as 0; using the same fields as equals keeps equal credentials hashing
		// equally.
		result = prime * result + ((token == null) ? 0 : token.hashCode());
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		return result;
	}

}
