/*
 * Copies the compiled classes out of each AAR named in a class-path list so that they can sit on a
 * plain class path. Each AAR is opened as a zip, and every .class entry of its inner classes.jar
 * is written under the output folder at its package path. An empty list ends the step at once, and
 * an AAR without a classes.jar is skipped.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven puts no AAR on a class path, so the classes.jar of each AAR listed in the
 * class-path file (args[0]) is unpacked into the class folder args[1].
 */
public class UnpackAars {
    public static void main(String[] args) throws Exception {
        String list = Files.readString(Path.of(args[0])).trim();
        if (list.isEmpty()) return;
        for (String aar : list.split(java.io.File.pathSeparator)) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                if (classes == null) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classes))) {
                    // The inner jar is read as a stream inside the outer zip, so nothing is
                    // extracted to a temporary file. Files.copy reads only to the end of the
                    // current entry, so the loop can then go on to the next one.
                    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                        if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                        Path out = Path.of(args[1], e.getName());
                        Files.createDirectories(out.getParent());
                        // When two AARs hold the same class name, the AAR that comes later in the
                        // list overwrites the earlier one.
                        Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
