package moe.bramevio.main.java.updater;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The Bramevio update server's remote interface: what is current, and where each build is downloaded from.
 */
public interface BramevioUpdaterServerInterface extends Remote {

    /**
     * Versions are strings such as "1.0_5" or "1.8.0_45". RMI requires every method here to
     * declare RemoteException.
     */
    String getCurrentUpdaterVersion() throws RemoteException;

    String getCurrentBramevioVersion() throws RemoteException;

    String getCurrentJvmVersion() throws RemoteException;

    String getBramevioDownloadLink(int build) throws RemoteException;

    /** The link holds REPLACE where the updater puts its platform. */
    String getJvmDownloadLink(int build) throws RemoteException;
}
