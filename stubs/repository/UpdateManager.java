/*
 * Stand-in for the Update Manager program that the bootstrapper installs. It reads the installer's
 * property file and, for action installFixes, installs each fix of selectedFixes that it can fetch
 * from the fix repository into installDir, recording it in installDir/fixes.installed; for action
 * createImage it writes the fixes into the zip at imageFile instead. Fixes it cannot fetch are
 * listed under "The following fixes could not be installed:" and the exit code is 4.
 * Usage: java UpdateManager.java -home HOME -readScript FILE -repository LOCATION -platform PLATFORM
 *        [-proxy http://HOST:PORT] [-showAll]
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Parses the arguments into a map in which an option followed by a token not starting with a dash
 * takes that token as its value, and any other option gets "true". Display names come from the
 * repository's fixes.list, whose lines with exactly four tab-separated fields map "first_second"
 * to the fourth field. A fix missing from that list keeps its id as its name. A repository without
 * "://" is read as a local folder, and any other through the proxy. Each step appends a
 * timestamped line to UpdateManager/logs/debug/debug.log under -home.
 */
public class UpdateManager {

    private static Path debugLog;

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            options.put(args[i], i + 1 < args.length && !args[i + 1].startsWith("-") ? args[++i] : "true");
        }
        debugLog = Paths.get(options.get("-home"), "UpdateManager", "logs", "debug", "debug.log");
        Files.createDirectories(debugLog.getParent());
        Properties script = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(options.get("-readScript")))) {
            script.load(reader);
        }
        String repository = options.get("-repository");
        Proxy proxy = Proxy.NO_PROXY;
        if (options.containsKey("-proxy")) {
            URI proxyUri = URI.create(options.get("-proxy"));
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyUri.getHost(), proxyUri.getPort()));
        }
        log("Action " + script.getProperty("action") + " for platform " + options.get("-platform") + " from " + repository
            + " as " + script.getProperty("empowerUser", "no user"));

        Map<String, String> displayNames = new HashMap<>();
        try (InputStream in = open(repository, "fixes.list", proxy)) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] fields = line.split("\t");
                if (fields.length == 4) {
                    displayNames.put(fields[0] + "_" + fields[1], fields[3]);
                }
            }
        } catch (IOException e) {
            log("Cannot read the fix list: " + e);
        }

        boolean createImage = "createImage".equals(script.getProperty("action"));
        Path installDir = Paths.get(script.getProperty("installDir"));
        List<String> failed = new ArrayList<>();
        try (FileSystem image = createImage ? FileSystems.newFileSystem(Paths.get(script.getProperty("imageFile")), Map.of("create", "true")) : null) {
            for (String fix : script.getProperty("selectedFixes", "").split(",")) {
                if (fix.isBlank()) {
                    continue;
                }
                String displayName = displayNames.getOrDefault(fix, fix);
                byte[] zip;
                try (InputStream in = open(repository, "fixes/" + fix + ".zip", proxy)) {
                    zip = in.readAllBytes();
                } catch (IOException e) {
                    log("Cannot fetch " + fix + ": " + e);
                    failed.add(displayName);
                    continue;
                }
                if (image != null) {
                    Path entry = image.getPath("fixes", fix + ".zip");
                    Files.createDirectories(entry.getParent());
                    Files.write(entry, zip);
                    log("Added " + fix + " to the image");
                } else {
                    unzip(zip, installDir);
                    Files.writeString(installDir.resolve("fixes.installed"), fix + "\t" + displayName + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    log("Installed " + fix + " into " + installDir);
                }
            }
        }
        if (!failed.isEmpty()) {
            System.out.println("The following fixes could not be installed:");
            failed.forEach(name -> System.out.println(" - " + name));
            System.exit(4);
        }
        System.out.println("All selected fixes were processed.");
    }

    private static InputStream open(String repository, String path, Proxy proxy) throws IOException {
        if (!repository.contains("://")) {
            return Files.newInputStream(Paths.get(repository, path));
        }
        return new URL(repository.replaceAll("/+$", "") + "/" + path).openConnection(proxy).getInputStream();
    }

    private static void unzip(byte[] zip, Path target) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                Path file = target.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(file);
                } else {
                    Files.createDirectories(file.getParent());
                    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void log(String message) throws IOException {
        try (Writer writer = Files.newBufferedWriter(debugLog, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            writer.write(LocalDateTime.now() + " " + message + System.lineSeparator());
        }
    }
}
