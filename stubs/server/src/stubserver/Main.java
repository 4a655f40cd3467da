// A stand-in for the app's own server, written from the app's calls: starts it from the command line.
package stubserver;

/**
 * java -cp <classes>:<gson jar> stubserver.Main [port [keystore [appHash1 appHash2]]]
 * Defaults: 8443, target/test-tls/server.jks (password changeit), local-app-client / local-app-secret.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String keystore = args.length > 1 ? args[1] : "target/test-tls/server.jks";
        StubServer server = new StubServer(port, keystore);
        if (args.length > 3)
            server.setAppCredentials(args[2], args[3]);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.baseUrl());
    }
}
