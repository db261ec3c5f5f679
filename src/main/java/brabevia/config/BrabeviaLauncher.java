package brabevia.config;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import link.infra.sslsockspro.service.StunnelService;

/**
 * BrabeviaLauncher is the class used to configure and start a brabevia session.
 */
public class BrabeviaLauncher extends ConfigBuilder {
	/**
	 * Stores our reference to context
	 */
    protected final Context context;

    public BrabeviaLauncher(Context context) {
    	this.context = context;
    }

    /**
     * Static, so the tmp base dir is wiped at most once per process, shared by every launcher.
     */
    private static final AtomicBoolean tmpCleanupDone = new AtomicBoolean(false);

    /**
     * Children are deleted before their directory, since File.delete fails on a non-empty
     * directory. Failed deletes are ignored, and null does nothing.
     */
    protected static void deleteRecursively(File file) {
    	if (file == null) {
    		return;
    	}
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if(files != null) {
	            for (File child : files){
	                deleteRecursively(child);
	            }
            }
        }
        file.delete();
    }

    /**
     * Creates and adds a new unnamed service section to be configured.
     *
     * @return ServiceSection
     */
    public ServiceSection newSection() {
        // A random UUID name keeps unnamed sections from clashing with each other.
        return sectionNamed(UUID.randomUUID().toString());
    }

    /**
     * Creates and begins configuring the named service section.
     *
     * @return ServiceSection
     */
    public ServiceSection sectionNamed(String name) {
        return new ServiceSection(name);
    }

    /**
     * Creates a new Brabevia service with current state.
     * @return StunnelService
     * @throws IOException
     */
    public StunnelService createService() throws IOException {
        // The config file is written before the service is built, and later options are not seen
        // by it.
        File configFile = writeConfigFile();
        return new StunnelService(configFile) {
			@Override
			public void start() throws IOException {
				super.start();
			}};
    }


    /**
     * Builds the current state of configuration into a string.
     *
     * @return String
     */
    protected String buildConfigText() {
        StringBuilder configText = new StringBuilder();

        // Global options go first so they precede every section header.
        List<String> allLines = globalOptions();

        for (String line : allLines) {
            configText.append(line);
            configText.append('\n');
        }

        // These lines already hold the section headers and options copied in by
        // ServiceSection.end.
        for (String line : (List<String>) this.lines) {
            configText.append(line);
            configText.append('\n');
        }

        return configText.toString();
    }

    /**
     * Returns a list of options which must appear before all other configs.
     * @return List
     */
    protected List globalOptions() {
        // ConfigBuilder is abstract, so an empty anonymous subclass is used only to format the
        // lines.
        ConfigBuilder global = new ConfigBuilder(){};

        global.addEntry(new ConfigEntry("foreground", new BooleanOption(true)));

        return global.lines;
    }

    /**
     * Base Directory which holds tempFiles.
     * @return File
     */
    protected File getTmpBaseDir() {
        return new File(context.getFilesDir(), "brabevia/tmp");
    }

    /**
     * A session specific directory which stores tempFiles
     * Generates if it doesn't exist.
     * Cleans tmpBaseDir once, if not done already.
     */
    private File sessionTmpDir;
    protected final File getSessionTmpDir() {
        if (sessionTmpDir == null) {
            File tmpBaseDir = getTmpBaseDir();

            // The lock plus getAndSet let only the first caller delete the base dir. This keeps
            // later sessions' directories from being wiped.
            synchronized (tmpCleanupDone) {
                if (!tmpCleanupDone.getAndSet(true)) {
                    deleteRecursively(tmpBaseDir);
                }
            }

            // A random subdirectory per launcher keeps temp files of concurrent sessions apart.
            sessionTmpDir = new File(tmpBaseDir, UUID.randomUUID().toString());

            sessionTmpDir.mkdirs();
            // It is registered before its files, and deleteOnExit runs in reverse order, so the
            // files go first and the directory can then be removed.
            sessionTmpDir.deleteOnExit();
        }

        return sessionTmpDir;
    }

    /**
     * A new randomly generated name for temporary files
     * @return File
     */
    protected File newTempFile() {
        return createFile(false);
    }

    /**
     * Returns the config file, or a new randomly named file in the session directory.
     * @see #newTempFile() for generating randomly named files
     * @param isConfigFile boolean
     * @return File
     */
    protected File createFile(boolean isConfigFile) {
    	File f;
    	if(isConfigFile) {
    		// The config file has a fixed name outside the tmp dir. Each write replaces the last
    		// one, and the tmp cleanup never removes it.
    		f = new File(context.getFilesDir(), "brabevia.conf");
    	} else {
    		f = new File(getSessionTmpDir(), UUID.randomUUID().toString());
    	}
        f.deleteOnExit();
        return f;
    }

    /**
     * Creates and starts a brabevia service.
     * @return StunnelService
     * @throws IOException
     */
    public StunnelService startService() throws IOException {
        StunnelService launcher = createService();

        try {
            // If start fails, the service is closed and the original exception rethrown.
            launcher.start();
        } catch (IOException e) {
            try {
                launcher.close();
            } catch (IOException ec) {}
            throw e;
        }

        return launcher;
    }

    /**
     * Writes the config string to a file.
     * @return File
     * @throws IOException
     */
    protected File writeConfigFile() throws IOException {
        File configFile = createFile(true);
        FileWriter writer = null;
        try {
            writer = new FileWriter(configFile);

            // bom
            writer.write(0xFEFF);

            writer.write(buildConfigText());
            writer.flush();
        } finally {
            // Runs on failure too, and the write exception still propagates.
            IoUtils.closeQuietly(writer);
        }
        return configFile;
    }

    /**
     * Builds one service section of the brabevia config.
     *
     */
    public class ServiceSection extends ConfigBuilder {
        protected final String sectionName;

        protected ServiceSection(String name) {
            sectionName = name;
        }

        public ServiceSection acceptAddress(String address, int port) {
            // A null or empty address writes only the port, e.g. "accept = 8080". Otherwise it
            // writes "localhost:8080".
            return (ServiceSection)addOption("accept", (address != null && !address.isEmpty() ? address + ":" : "") + port);
        }

        public ServiceSection acceptPort(int port) {
            return acceptAddress("localhost", port);
        }

        /**
         * Copies the header and the current lines into the launcher. Options added later are lost,
         * and calling it twice adds the section twice.
         */
        public BrabeviaLauncher end() {
            BrabeviaLauncher.this.addLine(sectionHeader());
            for (String line : (List<String>) lines) {
                BrabeviaLauncher.this.addLine(line);
            }
            return BrabeviaLauncher.this;
        }

        public ServiceSection setCiphers(List ciphers) {
            return (ServiceSection)addEntry(new ConfigEntry("ciphers", new CipherList(ciphers)));
        }

        public ServiceSection setCipherSuites(CipherSuite... suites) {
            return setCiphers(Arrays.asList(suites));
        }

        public ServiceSection setClient(boolean isClient) {
            return (ServiceSection)addEntry(new ConfigEntry("client", new BooleanOption(isClient)));
        }

        public ServiceSection connectTo(String address, int port) {
            return (ServiceSection)addOption("connect", (address != null && !address.isEmpty() ? address + ":" : "") + port);
        }

        protected String sectionHeader() {
            return "[" + sectionName + "]";
        }

        /**
         * Secrets go to a random file in the session tmp dir, and only its path enters the config.
         * An empty list writes an empty file.
         */
        public ServiceSection writePskSecrets(List entries) throws IOException {
            File secretsFile = newTempFile();
            FileWriter writer = null;
            try {
                writer = new FileWriter(secretsFile);
                writer.write(PskEntry.joinEntries(entries));
                writer.flush();
                IoUtils.closeQuietly(writer);
            } catch (IOException e) {
                IoUtils.closeQuietly(writer);
                throw e;
            }
            return (ServiceSection)addOption("PSKsecrets", secretsFile.getAbsolutePath());
        }

        public ServiceSection writePskSecretEntries(PskEntry... entries) throws IOException {
            return writePskSecrets(Arrays.asList(entries));
        }
    }
}
