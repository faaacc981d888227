package example;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** An application's remote interface. */
public interface Greeter extends Remote {

	String greet(String name) throws RemoteException;
}
