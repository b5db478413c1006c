/*
 * Starts the product's XMPP server as it runs here: Debian's prosody with the project's config
 * (stubs/prosody/prosody.cfg.lua, which loads mod_delivered for the product's <Delivered> acks),
 * as a child process on loopback, domain "localhost", stopped when the JVM ends. For tests and the
 * start command.
 * The config file is found through the system property asiamessenger.prosody.config, else at
 * stubs/prosody/prosody.cfg.lua under the working folder.
 */
package com.selvevik.asiamessenger.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ProsodyServer {

    public static final String DOMAIN = "localhost";

    private Process process;
    private int port;
    private File dataDir;
    private File config;

    /**
     * Writes dataDir/prosody.cfg.lua (the project's config with this port and data folder), starts
     * prosody with it and waits until the port accepts connections. Port 0 picks a free port.
     * The process is stopped when the JVM ends.
     */
    public synchronized void start(int port, File dataDir) throws IOException, InterruptedException {
        if (process != null) throw new IllegalStateException("prosody already started on port " + this.port);
        this.port = port == 0 ? freePort() : port;
        this.dataDir = dataDir.getAbsoluteFile();
        this.dataDir.mkdirs();
        config = writeConfig(this.dataDir, this.port);
        ProcessBuilder pb = new ProcessBuilder("prosody", "-F", "--config", config.getPath());
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(this.dataDir, "prosody.log")));
        process = pb.start();
        process.getOutputStream().close();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                stop();
            } catch (InterruptedException ignored) {
            }
        }));
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(DOMAIN, this.port), 500);
                return;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    stop();
                    throw new IOException("prosody did not start on port " + this.port + ", see "
                            + new File(this.dataDir, "prosody.log"), e);
                }
                Thread.sleep(100);
            }
        }
    }

    /** Creates the account user@localhost (or sets its password when it exists). */
    public void register(String user, String password) throws IOException, InterruptedException {
        int at = user.indexOf('@');
        prosodyctl("register", at < 0 ? user : user.substring(0, at), DOMAIN, password);
    }

    /** Stops prosody and waits for it to end. */
    public synchronized void stop() throws InterruptedException {
        if (process == null) return;
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            process.waitFor(5, TimeUnit.SECONDS);
        }
        process = null;
    }

    public int getPort() {
        return port;
    }

    public File getDataDir() {
        return dataDir;
    }

    /** The config prosody runs with (dataDir/prosody.cfg.lua). */
    public File getConfig() {
        return config;
    }

    /** prosodyctl with this server's config, e.g. for the backend's XmppAccounts.prosody. */
    public List<String> prosodyctlCommand() {
        return new ArrayList<>(Arrays.asList("prosodyctl", "--config", config.getPath()));
    }

    /** The file mod_delivered reads the blocks from: lines "<blocker id> <blocked id>". */
    public File getBlocklist() {
        return new File(dataDir, "blocklist.txt");
    }

    private void prosodyctl(String... args) throws IOException, InterruptedException {
        List<String> cmd = prosodyctlCommand();
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException("prosodyctl " + args[0] + ": timed out");
        }
        if (p.exitValue() != 0)
            throw new IOException("prosodyctl " + args[0] + " exited " + p.exitValue() + ": "
                    + out.toString(StandardCharsets.UTF_8).trim());
    }

    private static File writeConfig(File dataDir, int port) throws IOException {
        File base = new File(System.getProperty("asiamessenger.prosody.config", "stubs/prosody/prosody.cfg.lua"))
                .getAbsoluteFile();
        if (!base.isFile()) throw new IOException("prosody config not found: " + base);
        String dir = dataDir.getPath();
        String text = "-- Written by ProsodyServer: the project's config with this data folder and port.\n"
                + "Include " + lua(base.getPath()) + "\n"
                + "data_path = " + lua(dir) + "\n"
                + "pidfile = " + lua(dir + "/prosody.pid") + "\n"
                + "certificates = " + lua(dir) + "\n"
                + "delivered_blocklist = " + lua(dir + "/blocklist.txt") + "\n"
                + "plugin_paths = { " + lua(base.getParent()) + " }\n"
                + "c2s_ports = { " + port + " }\n";
        File file = new File(dataDir, "prosody.cfg.lua");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String lua(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket()) {
            s.bind(new InetSocketAddress(DOMAIN, 0));
            return s.getLocalPort();
        }
    }

    /** Start command: ProsodyServer [port (default 5222)] [data folder (default ./target/prosody)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5222;
        File dir = new File(args.length > 1 ? args[1] : "target/prosody");
        final ProsodyServer server = new ProsodyServer();
        server.start(port, dir);
        System.out.println("prosody on " + DOMAIN + ":" + server.getPort() + ", data " + server.getDataDir()
                + ", config " + server.getConfig());
        server.process.waitFor();
    }
}
