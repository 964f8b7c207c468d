package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the map publisher's tool: writes a small map set from a plain text description, in
 * the formats the app reads (GeoSet m.g, StyleSet m.s, Layer N.l with cells and dictionaries), and
 * the set's header m.h. All numbers are big-endian; every mask of the formats is 0.
 *
 * Header m.h (what Map.InitMap reads, then each layer's header as Layer reads it from a stream),
 * ints: signature 0x54414D48, format version 1, set, version, file key, file tag, decimal
 * multiplier, left, bottom (map coordinates: degrees times the multiplier), cells in x, cells in y,
 * cell width, cell height, styles count, layers count; then per layer: signature 460299723,
 * version 1, file key, file tag, header length (68 + 12 per dictionary), layer number, dictionary
 * count, geometry segment offset, cell table offset (from the segment), data offset (from the cell
 * table), data length, priority segment offset, its data offset (from the segment), data length,
 * data segment offset, its data offset (from the segment), data length, and per dictionary its
 * segment offset, data offset (from the segment) and data length.
 *
 * Layer file N.l: the layer header as above; the geometry segment (shape, all cells, used cells,
 * the cell table of file offsets, -1 for an empty cell, then per used cell: cell number, records,
 * points, geodata count, the points as unsigned shorts from the cell's corner, the geodata ints:
 * per object its record number + 1, for lines and polygons then the part count and each part's
 * point count); the priority segment (count, then shorts type << 8 | subtype); the data segment
 * (layer type, flags, records, record length, field count, mask index, field lengths, then the
 * records, fields big-endian); the dictionary segments (field, key count, length bytes 2, data
 * length, then per key a length and the UTF-8 text).
 *
 * The description, a line each ('#' followed by a space, or alone, starts a comment; a '#' with
 * hex digits is a colour; quoted texts may hold spaces):
 *   set SET VERSION
 *   grid LEFT BOTTOM CELLSX CELLSY CELLSIZE     (degrees)
 *   start X Y ZOOM
 *   zoomlevels Z...
 *   style RENDER FILL DANGER CRASH STROKE WIDTH DIM POINT TEXTSIZE TEXTCOLOR MAXZOOM TEXTMAXZOOM
 *         (RENDER fill|fillstroke|fillthenstroke|stroke, colours #AARRGGBB, POINT circle|square|diamond)
 *   layer N SHAPE TYPE FLAGS DEFAULTSTYLE [T:STYLE...]   (SHAPE point|line|polygon, TYPE 0..4,
 *         FLAGS 1 isobaths, 2 dangers; T:STYLE gives the style of record type T)
 *   range ZOOMMIN ZOOMMAX DANGER CRASH TRACE LAYER...
 *   object LAYER TYPE "NAME" X Y X Y ... [| X Y ...]     (a part per '|')
 *   label LAYER TYPE SUBTYPE "TEXT" X Y
 *   priority LAYER TYPE:SUBTYPE...
 * Record types name dictionary 0's keys; names and labels are dictionary 1's.
 */
public class MapSetWriter {

    public static final int HEADER_SIGNATURE = 0x54414D48;
    static final int LAYER_SIGNATURE = 460299723;
    static final int GEOSET_SIGNATURE = 0x42A7E23C;
    static final int STYLESET_SIGNATURE = 0xe3c52a3b;
    public static final int FILE_KEY = 7, FILE_TAG = 11, MULTIPLIER = 1000000;

    int set = 1, version = 1;
    int left, bottom, cellsX = 1, cellsY = 1, cellSize = 1;
    int startX, startY, startZoom;
    List<Integer> zoomLevels = new ArrayList<>();
    List<String[]> styles = new ArrayList<>();
    List<String[]> ranges = new ArrayList<>();
    LinkedHashMap<Integer, LayerDesc> layers = new LinkedHashMap<>();

    static class LayerDesc {
        int number, shape, type, flags, defaultStyle;
        LinkedHashMap<Integer, Integer> typeStyles = new LinkedHashMap<>();
        List<Obj> objects = new ArrayList<>();
        List<Integer> priorities = new ArrayList<>();
    }

    static class Obj {
        int type, subtype;
        String name;
        List<int[]> parts = new ArrayList<>();
    }

    public static MapSetWriter parse(String description) {
        MapSetWriter w = new MapSetWriter();
        for (String raw : description.split("\n")) {
            List<String> t = tokens(raw);
            if (t.isEmpty()) continue;
            switch (t.get(0)) {
                case "set": w.set = i(t, 1); w.version = i(t, 2); break;
                case "grid":
                    w.left = coord(t.get(1)); w.bottom = coord(t.get(2));
                    w.cellsX = i(t, 3); w.cellsY = i(t, 4); w.cellSize = coord(t.get(5)); break;
                case "start": w.startX = coord(t.get(1)); w.startY = coord(t.get(2)); w.startZoom = i(t, 3); break;
                case "zoomlevels": for (int k = 1; k < t.size(); k++) w.zoomLevels.add(i(t, k)); break;
                case "style": w.styles.add(t.subList(1, t.size()).toArray(new String[0])); break;
                case "range": w.ranges.add(t.subList(1, t.size()).toArray(new String[0])); break;
                case "layer": {
                    LayerDesc l = new LayerDesc();
                    l.number = i(t, 1);
                    l.shape = t.get(2).equals("point") ? 1 : t.get(2).equals("line") ? 3 : 5;
                    l.type = i(t, 3); l.flags = i(t, 4); l.defaultStyle = i(t, 5);
                    for (int k = 6; k < t.size(); k++) {
                        String[] p = t.get(k).split(":");
                        l.typeStyles.put(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
                    }
                    w.layers.put(l.number, l);
                    break;
                }
                case "object":
                case "label": {
                    boolean label = t.get(0).equals("label");
                    Obj o = new Obj();
                    o.type = i(t, 2);
                    o.subtype = label ? i(t, 3) : 0;
                    int k = label ? 4 : 3;
                    o.name = t.get(k++);
                    List<Integer> part = new ArrayList<>();
                    for (; k < t.size(); k++) {
                        if (t.get(k).equals("|")) { o.parts.add(ints(part)); part.clear(); continue; }
                        part.add(coord(t.get(k)) - (part.size() % 2 == 0 ? w.left : w.bottom));
                    }
                    o.parts.add(ints(part));
                    w.layers.get(i(t, 1)).objects.add(o);
                    break;
                }
                case "priority":
                    for (int k = 2; k < t.size(); k++) {
                        String[] p = t.get(k).split(":");
                        w.layers.get(i(t, 1)).priorities.add((Integer.parseInt(p[0]) << 8) | Integer.parseInt(p[1]));
                    }
                    break;
                default: throw new IllegalArgumentException("unknown line: " + raw);
            }
        }
        return w;
    }

    static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        int hash = line.indexOf('#');
        StringBuilder cur = null;
        boolean quoted = false;
        for (int k = 0; k < line.length(); k++) {
            char c = line.charAt(k);
            if (c == '"') { quoted = !quoted; if (cur == null) cur = new StringBuilder(); continue; }
            if (!quoted && c == '#' && (k == 0 || Character.isWhitespace(line.charAt(k - 1))) && (k + 1 >= line.length() || !Character.isLetterOrDigit(line.charAt(k + 1)))) break;
            if (!quoted && Character.isWhitespace(c)) { if (cur != null) out.add(cur.toString()); cur = null; continue; }
            if (cur == null) cur = new StringBuilder();
            cur.append(c);
        }
        if (cur != null) out.add(cur.toString());
        return out;
    }

    static int i(List<String> t, int k) { return Integer.parseInt(t.get(k)); }

    static int coord(String degrees) { return (int) Math.round(Double.parseDouble(degrees) * MULTIPLIER); }

    static int[] ints(List<Integer> l) { return l.stream().mapToInt(Integer::intValue).toArray(); }

    static int color(String hex) { return (int) Long.parseLong(hex.substring(1), 16); }

    static long fixed(String v) { return Math.round(Double.parseDouble(v) * 1e9); }

    /**
     * Writes m.g, m.s, the layer files and m.h into the folder.
     */
    public void write(File dir) throws IOException {
        dir.mkdirs();
        Files.write(new File(dir, "m.g").toPath(), geoSet());
        Files.write(new File(dir, "m.s").toPath(), styleSet());
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        for (int v : new int[]{HEADER_SIGNATURE, 1, set, version, FILE_KEY, FILE_TAG, MULTIPLIER, left, bottom,
                cellsX, cellsY, cellSize, cellSize, styles.size(), layers.size()})
            h.writeInt(v);
        for (int n = 0; n < layers.size(); n++) {
            LayerDesc l = layers.get(n);
            if (l == null) throw new IllegalArgumentException("layers must be numbered from 0 without gaps");
            byte[][] parts = layerFile(l);
            Files.write(new File(dir, n + ".l").toPath(), parts[1]);
            h.write(parts[0]);
        }
        Files.write(new File(dir, "m.h").toPath(), header.toByteArray());
    }

    /**
     * The set's data as the service server sends it: the files of the folder in a zip.
     */
    public static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (File f : dir.listFiles()) {
                if (f.getName().equals("m.h")) continue;
                z.putNextEntry(new ZipEntry(f.getName()));
                z.write(Files.readAllBytes(f.toPath()));
                z.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    byte[] geoSet() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        for (int v : new int[]{GEOSET_SIGNATURE, 1, version, version, startZoom, startX, startY, zoomLevels.size()})
            o.writeInt(v);
        for (int z : zoomLevels) o.writeInt(z);
        o.writeInt(4); // style keys as ints
        o.writeInt(ranges.size());
        for (String[] r : ranges) {
            int layerCount = r.length - 5;
            for (int v : new int[]{Integer.parseInt(r[0]), Integer.parseInt(r[1]), layerCount, 1,
                    Integer.parseInt(r[2]), Integer.parseInt(r[3]), Integer.parseInt(r[4])})
                o.writeInt(v);
            for (int k = 5; k < r.length; k++) {
                LayerDesc l = layers.get(Integer.parseInt(r[k]));
                o.writeByte(l.number);
                o.writeInt(l.type == 3 ? 2 : 1); // the field that holds the label
                o.writeInt(l.defaultStyle);
                int types = l.typeStyles.isEmpty() ? 0 : java.util.Collections.max(l.typeStyles.keySet()) + 1;
                o.writeByte(types);
                for (int t = 0; t < types; t++)
                    o.writeInt(l.typeStyles.getOrDefault(t, l.defaultStyle)); // the style number
            }
        }
        return b.toByteArray();
    }

    byte[] styleSet() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        for (int v : new int[]{STYLESET_SIGNATURE, 1, version, styles.size(), styles.size(), 0})
            o.writeInt(v);
        List<String> renders = List.of("fill", "fillstroke", "fillthenstroke", "stroke");
        List<String> points = List.of("circle", "square", "diamond");
        for (String[] s : styles) {
            o.writeByte(renders.indexOf(s[0]));
            o.writeInt(color(s[1])); o.writeInt(color(s[2])); o.writeInt(color(s[3])); o.writeInt(color(s[4]));
            o.writeLong(fixed(s[5])); o.writeLong(fixed(s[6]));
            o.writeByte(1); o.writeByte(0); o.writeByte(0); // anti-alias, dither, remove polygon grid
            o.writeByte(0); // no bitmap
            o.writeByte(points.indexOf(s[7]));
            o.writeInt(0); o.writeInt(Integer.parseInt(s[10])); // flags, style max zoom
            o.writeInt(0); // no dashes
            o.writeInt(Integer.parseInt(s[11]));
            o.writeLong(fixed(s[8])); o.writeLong(0); o.writeLong(0); // text size, paddings
            o.writeByte(1); o.writeByte(1); // centred
            o.writeInt(color(s[9]));
            o.writeByte(0); o.writeByte(0); o.writeByte(0); // default typeface, no name, normal
        }
        return b.toByteArray();
    }

    /**
     * Field lengths by layer type: type (1), name or label (2), subtype (1) for labels.
     */
    static int[] fields(int type) {
        switch (type) {
            case 0: return new int[]{1};
            case 2: return new int[]{2};
            case 3: return new int[]{1, 1, 2};
            case 4: return new int[]{1, 2, 2};
            default: return new int[]{1, 2};
        }
    }

    /**
     * The layer's header (for m.h) and its file.
     */
    byte[][] layerFile(LayerDesc l) throws IOException {
        int[] fl = fields(l.type);
        int dicts = (l.type == 0 || l.type == 2) ? 1 : (l.type == 4 ? 3 : 2);
        int headerLen = 68 + dicts * 12;

        // dictionaries: 0 the record types, 1 names or labels (2: directions, empty here)
        List<List<String>> dict = new ArrayList<>();
        for (int d = 0; d < dicts; d++) dict.add(new ArrayList<>());
        int maxType = 0;
        for (Obj o : l.objects) maxType = Math.max(maxType, o.type);
        if (l.type != 2) for (int t = 0; t <= maxType; t++) dict.get(0).add("type " + t);
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (Obj o : l.objects) {
            int nameKey = 0;
            if (l.type != 0) {
                List<String> names = dict.get(l.type == 2 ? 0 : 1);
                nameKey = names.size();
                names.add(o.name);
            }
            switch (l.type) {
                case 0: records.write(o.type); break;
                case 2: records.write(nameKey >> 8); records.write(nameKey); break;
                case 3: records.write(o.type); records.write(o.subtype); records.write(nameKey >> 8); records.write(nameKey); break;
                case 4: records.write(o.type); records.write(nameKey >> 8); records.write(nameKey); records.write(0); records.write(0); break;
                default: records.write(o.type); records.write(nameKey >> 8); records.write(nameKey); break;
            }
        }
        if (l.type == 4) dict.get(2).add("");

        // cells: each object goes to the cell of its lower left corner
        int all = cellsX * cellsY;
        List<List<Integer>> cellObjects = new ArrayList<>();
        for (int c = 0; c < all; c++) cellObjects.add(new ArrayList<>());
        for (int r = 0; r < l.objects.size(); r++) {
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
            for (int[] p : l.objects.get(r).parts)
                for (int k = 0; k < p.length; k += 2) { minX = Math.min(minX, p[k]); minY = Math.min(minY, p[k + 1]); }
            int cx = Math.max(0, Math.min(cellsX - 1, minX / cellSize)), cy = Math.max(0, Math.min(cellsY - 1, minY / cellSize));
            cellObjects.get(cy * cellsX + cx).add(r);
        }

        ByteArrayOutputStream g = new ByteArrayOutputStream();
        int[] cellOffsets = new int[all];
        int gSeg = headerLen, cellTable = gSeg + 12, gData = cellTable + 4 * all;
        DataOutputStream go = new DataOutputStream(g);
        int used = 0;
        for (int c = 0; c < all; c++) {
            if (cellObjects.get(c).isEmpty()) { cellOffsets[c] = -1; continue; }
            used++;
            cellOffsets[c] = gData + g.size();
            int ox = (c % cellsX) * cellSize, oy = (c / cellsX) * cellSize;
            List<Integer> pts = new ArrayList<>(), geo = new ArrayList<>();
            for (int r : cellObjects.get(c)) {
                Obj o = l.objects.get(r);
                if (l.shape == 1) {
                    geo.add(r + 1);
                    pts.add(o.parts.get(0)[0] - ox); pts.add(o.parts.get(0)[1] - oy);
                } else {
                    geo.add(r + 1); geo.add(o.parts.size());
                    for (int[] p : o.parts) {
                        geo.add(p.length / 2);
                        for (int k = 0; k < p.length; k += 2) { pts.add(p[k] - ox); pts.add(p[k + 1] - oy); }
                    }
                }
            }
            for (int v : pts) if (v < 0 || v > 0xFFFF) throw new IllegalArgumentException("an object reaches too far from its cell");
            go.writeInt(c); go.writeInt(cellObjects.get(c).size()); go.writeInt(pts.size() / 2); go.writeInt(geo.size());
            for (int v : pts) go.writeShort(v);
            for (int v : geo) go.writeInt(v);
        }
        int gLen = g.size();
        int pSeg = gData + gLen, pData = l.priorities.isEmpty() ? pSeg : pSeg + 4, pLen = 2 * l.priorities.size();
        int dSeg = pData + pLen, dData = dSeg + 24 + 4 * fl.length, dLen = records.size();
        int[] mSeg = new int[dicts], mLen = new int[dicts];
        byte[][] mBytes = new byte[dicts][];
        int at = dData + dLen;
        for (int d = 0; d < dicts; d++) {
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            DataOutputStream mo = new DataOutputStream(m);
            for (String s : dict.get(d)) {
                byte[] u = s.getBytes(StandardCharsets.UTF_8);
                mo.writeShort(u.length); mo.write(u);
            }
            mBytes[d] = m.toByteArray();
            mSeg[d] = at; mLen[d] = mBytes[d].length;
            at += 16 + mLen[d];
        }

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ho = new DataOutputStream(header);
        for (int v : new int[]{LAYER_SIGNATURE, 1, FILE_KEY, FILE_TAG, headerLen, l.number, dicts,
                gSeg, cellTable - gSeg, gData - cellTable, gLen, pSeg, pData - pSeg, pLen, dSeg, dData - dSeg, dLen})
            ho.writeInt(v);
        for (int d = 0; d < dicts; d++) { ho.writeInt(mSeg[d]); ho.writeInt(16); ho.writeInt(mLen[d]); }

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream fo = new DataOutputStream(file);
        fo.write(header.toByteArray());
        fo.writeInt(l.shape); fo.writeInt(all); fo.writeInt(used);
        for (int off : cellOffsets) fo.writeInt(off);
        fo.write(g.toByteArray());
        if (!l.priorities.isEmpty()) {
            fo.writeInt(l.priorities.size());
            for (int p : l.priorities) fo.writeShort(p);
        }
        for (int v : new int[]{l.type, l.flags, l.objects.size(), records.size() / Math.max(1, l.objects.size()), fl.length, 0})
            fo.writeInt(v);
        for (int f : fl) fo.writeInt(f);
        fo.write(records.toByteArray());
        for (int d = 0; d < dicts; d++) {
            fo.writeInt(d == 0 ? 0 : Math.min(d, fl.length - 1)); fo.writeInt(dict.get(d).size()); fo.writeInt(2); fo.writeInt(mLen[d]);
            fo.write(mBytes[d]);
        }
        if (file.size() != at) throw new IllegalStateException("layer " + l.number + " layout: " + file.size() + " != " + at);
        return new byte[][]{header.toByteArray(), file.toByteArray()};
    }

    /**
     * MapSetWriter DESCRIPTION FOLDER: writes the described set into the folder.
     */
    public static void main(String[] args) throws IOException {
        parse(new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8)).write(new File(args[1]));
        System.out.println("map set written to " + args[1]);
    }
}
