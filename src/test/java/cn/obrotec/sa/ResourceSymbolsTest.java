/*
 * Checks that the resource ids aapt generated in R.txt match the ids in the committed R.java. It
 * first reads R.java line by line and remembers the inner class it is in, so each int field is
 * keyed as "type name". It then walks R.txt and compares each plain int entry against that map.
 * The test also fails if R.txt contributes no entry at all.
 */
package cn.obrotec.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** aapt's symbols for what res/ defines must equal the committed R.java, which the code is compiled against. */
public class ResourceSymbolsTest {

    @Test
    public void aaptSymbolsEqualCommittedR() throws Exception {
        Map<String, String> committed = new HashMap<>();
        // Holds the last inner class name matched. A field seen before any class line would be
        // keyed with the prefix "null".
        String type = null;
        Pattern clazz = Pattern.compile("public static final class (\\w+)");
        // Only fields written with no spaces around '=' and a lowercase hex value are collected.
        // Any other field is missing from the map, so its lookup below yields null and the
        // comparison fails.
        Pattern field = Pattern.compile("public static final int (\\w+)=(0x[0-9a-f]+);");
        for (String line : Files.readAllLines(Paths.get("src/main/java/cn/obrotec/sa/service/R.java"), StandardCharsets.UTF_8)) {
            Matcher c = clazz.matcher(line);
            if (c.find()) {
                type = c.group(1);
            }
            Matcher f = field.matcher(line);
            if (f.find()) {
                // For example, field main_tab inside class id is stored under "id main_tab".
                committed.put(type + " " + f.group(1), f.group(2));
            }
        }
        Path rTxt = Paths.get("target/aapt-gen/R.txt");
        int checked = 0;
        for (String line : Files.readAllLines(rTxt, StandardCharsets.UTF_8)) {
            // An R.txt line such as "int id main_tab 0x…" splits into kind, type, name and value.
            // The limit of 4 keeps anything after the name in the last part.
            String[] parts = line.split(" ", 4);
            // Array entries (kind "int[]") and the index entries of type styleable have no
            // counterpart keyed this way, so both are skipped.
            if (!"int".equals(parts[0]) || "styleable".equals(parts[1])) {
                continue;
            }
            String key = parts[1] + " " + parts[2];
            // The key is the failure message. A name that R.java lacks gives a null expected value
            // and fails.
            assertEquals(key, committed.get(key), parts[3]);
            checked++;
        }
        // Keeps an empty or all-skipped R.txt from passing without comparing anything.
        assertTrue(checked > 0);
    }
}
