package com.solletor.security.storage;

import com.solletor.security.storage.exception.OneFBSecurityStorageException;

/*
 * displaySecurityToken
 *
 *  Reads a security token from the secure store and prints it.
 *
 *
 */

public class displaySecurityToken
{
	/**
	 * Reads the security token named by the first argument and displays its contents on the screen.
	 * @param  args String[]
	 */
	public static void main(String[] args)
	{
		try
		{
			SecurityTokensStoreAccess stAccs = new SecurityTokensStoreAccess();
			// Nothing is read or printed when the container cannot be created.
			if (stAccs.createOWContainerInstance() == true)
			{
				// With no argument, args[0] throws and the generic catch below prints the stack
				// trace.
				System.out.println("security token name : " + args[0]);
				String st = stAccs.readSecurityToken(args[0]);
				System.out.println("security token content : " + st);
			}
		}
		catch (OneFBSecurityStorageException owexp)
		{
			owexp.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

}
