/*
 * Keeps one shared link to the update server for the whole updater, and sends every query through
 * ask. connect must succeed before any getter runs. It finds the registry on the standard port of
 * the host named by bramevio.server. Each getter then calls the stored remote object, and ask
 * turns any RemoteException into an unchecked IllegalStateException.
 */
package moe.bramevio.main.java.updater;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * The updater's one link to the Bramevio update server, looked up in the RMI registry of the host
 * that the system property bramevio.server names (localhost when unset).
 */
public enum BramevioRemoteManager {
    INSTANCE;

    public static final String SERVER_NAME = "BramevioUpdaterServer";

    /**
     * Null until connect succeeds; a later connect replaces it for every following call.
     */
    private BramevioUpdaterServerInterface server;

    public void connect() throws RemoteException, NotBoundException {
        // getRegistry makes no network call, so a host with no registry only fails at lookup, with
        // a RemoteException.
        Registry registry = LocateRegistry.getRegistry(System.getProperty("bramevio.server", "localhost"), Registry.REGISTRY_PORT);
        server = (BramevioUpdaterServerInterface) registry.lookup(SERVER_NAME);
    }

    public String getCurrentUpdaterVersion() {
        return ask(BramevioUpdaterServerInterface::getCurrentUpdaterVersion);
    }

    public String getRemoteBramevioVersion() {
        return ask(BramevioUpdaterServerInterface::getCurrentBramevioVersion);
    }

    public String getRemoteJvmVersion() {
        return ask(BramevioUpdaterServerInterface::getCurrentJvmVersion);
    }

    public String getBramevioDownloadLink(int build) {
        return ask(s -> s.getBramevioDownloadLink(build));
    }

    public String getJvmDownloadLink(int build) {
        return ask(s -> s.getJvmDownloadLink(build));
    }

    private interface Call {
        String on(BramevioUpdaterServerInterface server) throws RemoteException;
    }

    private String ask(Call call) {
        try {
            return call.on(server);
        } catch (RemoteException e) {
            // Unchecked, so the getters declare nothing, and a caller that must survive a dropped
            // server has to catch IllegalStateException.
            throw new IllegalStateException("The Bramevio server stopped answering", e);
        }
    }
}
