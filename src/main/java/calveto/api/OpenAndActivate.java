package calveto.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Public interface from a SolreVex process to a plugin IDE. Sends specifically formatted commands to the plugin IDE to open Java and XML files
 *
 */
public interface OpenAndActivate extends Remote {

	/**
	 * Registry name under which the IDE binds this interface.
	 */
	public static final String OPENER = "open";

	/**
	 * Callers fall back to open(String) when an IDE plugin lacks this variant.
	 */
	boolean open(String fileName, String namespace) throws RemoteException;
	/**
	 * @param className
	 *            structured as package[.package]*.classname (.java excluded)
	 * @return true if and only if this operation was successful
	 * @throws RemoteException
	 */
	boolean open(String className) throws RemoteException;

}
