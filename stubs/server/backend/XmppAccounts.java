/*
 * Stands in for the product backend's provisioning of XMPP accounts: every user the REST backend
 * replacement (BackendServer) registers gets an account on the local XMPP server (Debian's prosody,
 * domain "localhost"), named by the user id, with the password that Initialization returns as
 * XmppPass. Tests and the start command choose the implementation through
 * BackendServer.setXmppAccounts.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public interface XmppAccounts {

    /** Creates (or resets the password of) the account user@domain. */
    void create(String user, String password) throws Exception;

    /** Removes the account user@domain (on deactivation). */
    default void delete(String user) throws Exception {
    }

    /** Keeps no accounts; for runs without an XMPP server. */
    XmppAccounts NONE = new XmppAccounts() {
        @Override
        public void create(String user, String password) {
        }
    };

    /**
     * Runs prosodyctl: `<command...> register <user> <domain> <password>` and
     * `<command...> deluser <user>@<domain>`. The command is e.g. ["prosodyctl"] or
     * ["prosodyctl", "--config", "/path/prosody.cfg.lua"].
     */
    static XmppAccounts prosody(final List<String> command, final String domain) {
        return new XmppAccounts() {
            @Override
            public void create(String user, String password) throws Exception {
                run(user, "register", user, domain, password);
            }

            @Override
            public void delete(String user) throws Exception {
                run(user, "deluser", user + "@" + domain);
            }

            private void run(String user, String... args) throws Exception {
                List<String> cmd = new ArrayList<>(command);
                cmd.addAll(Arrays.asList(args));
                Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                p.getOutputStream().close();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = p.getInputStream()) {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                if (!p.waitFor(60, TimeUnit.SECONDS)) {
                    p.destroy();
                    throw new IOException("prosodyctl " + args[0] + " " + user + ": timed out");
                }
                if (p.exitValue() != 0)
                    throw new IOException("prosodyctl " + args[0] + " " + user + " exited " + p.exitValue() + ": " + out.toString("UTF-8").trim());
            }
        };
    }

    /**
     * prosodyctl when it is installed, else NONE. The command comes from the system property
     * `asiamessenger.prosodyctl` (space separated, e.g. "prosodyctl --config /x/prosody.cfg.lua"),
     * default "prosodyctl".
     */
    static XmppAccounts fromEnvironment(String domain) {
        String prop = System.getProperty("asiamessenger.prosodyctl", "").trim();
        List<String> cmd = prop.isEmpty() ? Arrays.asList("prosodyctl") : Arrays.asList(prop.split("\\s+"));
        String exe = cmd.get(0);
        boolean found = new File(exe).isAbsolute() ? new File(exe).canExecute() : false;
        if (!found) {
            String path = System.getenv("PATH");
            for (String dir : (path == null ? "/usr/bin:/usr/sbin" : path + ":/usr/sbin").split(File.pathSeparator)) {
                if (new File(dir, exe).canExecute()) {
                    found = true;
                    break;
                }
            }
        }
        return found ? prosody(cmd, domain) : NONE;
    }
}
