import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * Build step: turns the readable pack sources under src/main/packs into the resource packs the
 * game opens (openPack / readPackEntry). Each folder is one pack; each file in it is one entry,
 * numbered by the digits its name starts with (missing numbers are empty entries):
 * .txt   a text bank, one zero-terminated string per line ("\n" stands for a line break);
 * .bytes whitespace-separated numbers, one byte each ("N*V" repeats V N times, "#" starts a comment);
 * .sheet a sprite sheet of solid placeholder blocks (see sheet());
 * .records one record per line: its numbers become 16-bit little-endian words after a count byte;
 * .map   a tile map (see map()), which fills two entries: the tiles row by row, then width and height.
 * Usage: java PackBuilder.java SOURCE_DIR OUTPUT_DIR
 */
public class PackBuilder {
    public static void main(String[] args) throws IOException {
        new File(args[1]).mkdirs();
        for (File pack : new File(args[0]).listFiles(File::isDirectory)) {
            TreeMap<Integer, byte[]> entries = new TreeMap<>();
            for (File f : pack.listFiles()) {
                String name = f.getName();
                // Every file name must start with digits; without them the pattern leaves the
                // whole name in place and parseInt throws, stopping the build.
                int number = Integer.parseInt(name.replaceAll("^(\\d+).*", "$1"));
                // ISO-8859-1 maps each byte to exactly one char and back, so every byte value
                // passes through unchanged and every char stays within 0–255.
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
                if (name.endsWith(".map")) {
                    byte[][] map = map(text);
                    entries.put(number, map[0]);
                    // The map takes two numbers, so no other file in the folder should use number
                    // + 1.
                    entries.put(number + 1, map[1]);
                } else {
                    entries.put(number, name.endsWith(".txt") ? texts(text) : name.endsWith(".sheet") ? sheet(text)
                            : name.endsWith(".records") ? records(text) : numbers(text));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Entries run from 0 to lastKey, and one extra offset marks the end of the data, so
            // entry i spans offsets i to i + 1. For example, entries {0: 3 bytes, 2: 5 bytes} give
            // count 4 and offsets 0, 3, 3, 8, which leaves entry 1 empty. A folder with no files
            // throws here.
            int count = entries.lastKey() + 2;
            // Only the low 8 bits of count are kept, so entry numbers must stay at or below 253.
            out.write(count);
            int offset = 0;
            for (int i = 0; i < count; i++) {
                // Offsets are 4-byte little-endian and are measured from the first byte after the
                // table.
                write(out, offset, 4);
                if (entries.containsKey(i)) {
                    offset += entries.get(i).length;
                }
            }
            // TreeMap iterates in ascending key order, which matches the order the offsets were
            // summed in.
            for (byte[] entry : entries.values()) {
                out.write(entry);
            }
            try (FileOutputStream file = new FileOutputStream(new File(args[1], pack.getName()))) {
                out.writeTo(file);
            }
        }
    }

    /**
     * Writes the value little-endian, one low byte at a time; write(int) keeps only the low 8
     * bits, so write(out, -1, 2) gives ff ff.
     */
    private static void write(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    private static List<String> lines(String text) {
        // The limit -1 keeps empty strings, so blank lines inside the text stay. Only one trailing
        // empty string, left by a final newline, is dropped, and an empty file gives no lines.
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        if (lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    static byte[] texts(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : lines(text)) {
            // Each line becomes one string and ends with a 0 byte, so an empty line still takes
            // its slot as an empty string.
            byte[] bytes = line.replace("\\n", "\n").getBytes(StandardCharsets.ISO_8859_1);
            out.write(bytes, 0, bytes.length);
            out.write(0);
        }
        return out.toByteArray();
    }

    static List<Integer> values(String text) {
        List<Integer> values = new ArrayList<>();
        // Comments are cut out before splitting. trim stops leading whitespace from producing an
        // empty first word; an empty text still yields a single empty word, which is skipped.
        for (String word : text.replaceAll("#[^\n]*", " ").trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            // "3*7" gives 7, 7, 7 and "0*5" gives nothing; a word without "*" is one value.
            String[] repeat = word.split("\\*");
            int times = repeat.length == 2 ? Integer.parseInt(repeat[0]) : 1;
            for (int i = 0; i < times; i++) {
                values.add(Integer.parseInt(repeat[repeat.length - 1]));
            }
        }
        return values;
    }

    static byte[] numbers(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int value : values(text)) {
            // Only the low 8 bits are kept: 255 and -1 both become 0xff, and 256 becomes 0.
            out.write(value);
        }
        return out.toByteArray();
    }

    static byte[] records(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : lines(text)) {
            List<Integer> words = values(line);
            // Blank and comment-only lines add no record. The count byte wraps above 255 numbers.
            if (!words.isEmpty()) {
                out.write(words.size());
                for (int word : words) {
                    // For example, 300 is written as 2c 01.
                    write(out, word, 2);
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Lines "key C N" give character C the tile frame N; every other line that is not a "#"
     * comment is one row of the map, one character per tile.
     */
    static byte[][] map(String text) {
        int[] tiles = new int[256];
        List<String> rows = new ArrayList<>();
        for (String line : lines(text)) {
            if (line.startsWith("key ")) {
                // C is the fifth character and N starts at the seventh. Chars are 0–255 after
                // ISO-8859-1 decoding, so they always index within the table. A character with no
                // key line maps to frame 0.
                tiles[line.charAt(4)] = Integer.parseInt(line.substring(6).trim());
            } else if (!line.startsWith("#") && !line.isEmpty()) {
                rows.add(line);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                out.write(tiles[c]);
            }
        }
        // The width is taken from the first row, so rows should all be that long. Width and height
        // are single bytes, and a map needs at least one row.
        return new byte[][] {out.toByteArray(), {(byte) rows.get(0).length(), (byte) rows.size()}};
    }

    /**
     * A sheet in the format SpriteSheet.load reads, every frame one solid module. Lines:
     * "color RRGGBB" (for the frames after it), "frame WxH [* COUNT] [center] [width N]" (COUNT
     * frames of a W x H block, drawn from their top left or centred, N the advance its frame info
     * gives text), "sequence STEPS [* COUNT]" (COUNT animations of STEPS steps of 2 updates; each
     * step of animation s shows frame s modulo the frame count), "#" a comment.
     */
    static byte[] sheet(String text) {
        List<int[]> modules = new ArrayList<>(); // colour, width, height
        List<int[]> frames = new ArrayList<>(); // module, x, y, width for text
        List<Integer> sequences = new ArrayList<>(); // steps
        // Frames listed before any "color" line use this grey.
        int color = 0x808080;
        for (String line : lines(text)) {
            // An empty or comment-only line leaves [""], which matches no keyword and is skipped.
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
            if (w[0].equals("color")) {
                color = Integer.parseInt(w[1], 16);
            } else if (w[0].equals("frame")) {
                String[] size = w[1].split("x");
                int[] module = {color, Integer.parseInt(size[0]), Integer.parseInt(size[1])};
                // Frames with equal colour and size share one module, and since a match is never
                // added again, at most one index can match.
                int index = -1;
                for (int i = 0; i < modules.size(); i++) {
                    if (Arrays.equals(modules.get(i), module)) {
                        index = i;
                    }
                }
                if (index < 0) {
                    index = modules.size();
                    modules.add(module);
                }
                List<String> words = Arrays.asList(w);
                // "*" must be a separate word, as in "frame 8x8 * 4"; "8x8*4" fails to parse the
                // height.
                int count = words.contains("*") ? Integer.parseInt(w[words.indexOf("*") + 1]) : 1;
                boolean center = words.contains("center");
                int width = words.contains("width") ? Integer.parseInt(w[words.indexOf("width") + 1]) : module[1];
                for (int i = 0; i < count; i++) {
                    // A centred 16x10 block is drawn from -8, -5. Negative values are stored as
                    // two's-complement bytes.
                    frames.add(new int[] {index, center ? -module[1] / 2 : 0, center ? -module[2] / 2 : 0, width});
                }
            } else if (w[0].equals("sequence")) {
                // w[3] is read as COUNT whatever w[2] holds, so the form is "sequence STEPS *
                // COUNT".
                int count = w.length > 3 ? Integer.parseInt(w[3]) : 1;
                for (int i = 0; i < count; i++) {
                    sequences.add(Integer.parseInt(w[1]));
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, 0, 6);
        write(out, modules.size(), 2);
        for (int[] m : modules) {
            // 0xfe (-2) marks the module as solid, filled with the colour that follows.
            out.write(-2);
            write(out, m[0], 4);
            out.write(m[1]);
            out.write(m[2]);
        }
        write(out, frames.size(), 2); // one chunk per frame: module, x, y, flags
        for (int[] f : frames) {
            // The module index is a single byte, so only the first 256 modules can be referenced.
            out.write(f[0]);
            out.write(f[1]);
            out.write(f[2]);
            out.write(0);
        }
        write(out, frames.size(), 2); // frames: chunk count, padding, first chunk
        for (int i = 0; i < frames.size(); i++) {
            // Each frame is exactly one chunk, and chunk i belongs to frame i.
            out.write(1);
            out.write(0);
            write(out, i, 2);
        }
        for (int[] f : frames) { // frame info: x, y, width, height
            out.write(f[1]);
            out.write(f[2]);
            out.write(f[3]);
            out.write(modules.get(f[0])[2]);
        }
        int steps = 0;
        for (int s : sequences) {
            steps += s;
        }
        write(out, steps, 2); // animation steps: frame, updates, x, y, flags
        for (int s = 0; s < sequences.size(); s++) {
            for (int i = 0; i < sequences.get(s); i++) {
                // A "sequence" with no frames divides by zero here.
                out.write(s % frames.size());
                out.write(2);
                write(out, 0, 3);
            }
        }
        write(out, sequences.size(), 2); // animations: step count, padding, first step
        int first = 0;
        for (int s : sequences) {
            // Step counts and first steps accumulate: sequences 3 and 2 start at steps 0 and 3.
            out.write(s);
            out.write(0);
            write(out, first, 2);
            first += s;
        }
        write(out, 0, 2); // no palette data
        out.write(1); // one palette
        out.write(1); // of one colour
        write(out, 0, 2); // no pixel packing
        for (int i = 0; i < modules.size(); i++) {
            write(out, 0, 2); // solid modules have no pixels
        }
        return out.toByteArray();
    }
}
