/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * The engine's tile renderer: for a map tile (x, y, zoom, Web Mercator, 256 units a side) it
 * writes the drawing program MapLayerRenderer plays back: the route lines and the stops on them.
 */
package com.calvalio.CTPM.shadows;

import com.calvalio.CTPM.layer.MapLayerRenderer;
import com.calvalio.CTPM.shadows.TransitNetwork.Pattern;
import com.calvalio.CTPM.shadows.TransitNetwork.Route;
import com.calvalio.CTPM.shadows.TransitNetwork.StopInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class TileRenderer {
    // Opcodes of MapLayerRenderer.draw
    private static final int STROKE_CAP = 0, STROKE_JOIN = 1, STROKE_COLOR = 2, STROKE_WIDTH = 3, FILL_COLOR = 4,
            CLIP_RECT = 5, SAVE = 6, RESTORE = 7, MOVE_TO = 32, LINE_TO = 33, ARC = 34, CLOSE = 37, STROKE = 38, FILL = 39;

    private final List<Integer> commands = new ArrayList<>();
    private final List<Float> floats = new ArrayList<>();
    private final List<Integer> ints = new ArrayList<>();
    private final int x, y;
    private final double scale;

    private TileRenderer(int x, int y, float zoom) {
        this.x = x;
        this.y = y;
        this.scale = Math.pow(2, zoom);
    }

    static MapLayerRenderer render(TransitEngine e, int x, int y, float zoom) {
        TileRenderer t = new TileRenderer(x, y, zoom);
        t.cmd(SAVE);
        t.cmd(CLIP_RECT, 0f, 0f, 256f, 256f);
        t.cmd(STROKE_CAP);
        t.ints.add(0); // round
        t.cmd(STROKE_JOIN);
        t.ints.add(0); // round
        float lineWidth = zoom >= 15 ? 5f : zoom >= 13 ? 3.5f : 2f;
        Set<Integer> shownStops = new HashSet<>();
        // Lines: the first direction of each shown route (the other runs on the same streets).
        for (Route r : e.net.routes.values()) {
            if (!e.modeShown(r.feed, r.mode)) continue;
            Pattern p = r.patterns.get(0);
            for (int stop : p.stops) shownStops.add(stop);
            t.color(STROKE_COLOR, 0xFFFFFFFF);
            t.cmd(STROKE_WIDTH, lineWidth + 2f);
            t.replayLast(p, e);
            t.cmd(STROKE);
            t.color(STROKE_COLOR, TransitNetwork.parseColor(r.color));
            t.cmd(STROKE_WIDTH, lineWidth);
            // The path was consumed by the white casing; draw it again in the route colour.
            t.replayLast(p, e);
            t.cmd(STROKE);
        }
        // Stops: a white dot ringed in dark grey, bigger for stations.
        for (int id : shownStops) {
            StopInfo s = e.net.stops.get(id);
            float[] xy = t.project(s.lat, s.lng);
            if (xy[0] < -20 || xy[0] > 276 || xy[1] < -20 || xy[1] > 276) continue;
            boolean station = s.feed != 1;
            float radius = (zoom >= 15 ? 4.5f : 3f) * (station ? 1.4f : 1f);
            t.circle(xy[0], xy[1], radius);
            t.color(FILL_COLOR, 0xFFFFFFFF);
            t.cmd(FILL);
            t.circle(xy[0], xy[1], radius);
            t.color(STROKE_COLOR, 0xFF37474F);
            t.cmd(STROKE_WIDTH, 1.5f);
            t.cmd(STROKE);
        }
        t.cmd(RESTORE);
        return t.build();
    }

    private void replayLast(Pattern p, TransitEngine e) {
        for (int i = 0; i < p.stops.length; i++) {
            StopInfo s = e.net.stops.get(p.stops[i]);
            float[] xy = project(s.lat, s.lng);
            cmd(i == 0 ? MOVE_TO : LINE_TO, xy[0], xy[1]);
        }
    }

    private void circle(float cx, float cy, float r) {
        // Two half arcs: a single sweep of a full turn would be taken as none.
        cmd(ARC, cx, cy, r, 0f, (float) Math.PI);
        cmd(ARC, cx, cy, r, (float) Math.PI, (float) Math.PI);
        cmd(CLOSE);
    }

    /** Tile coordinates (0..256) of a point. */
    private float[] project(double lat, double lng) {
        double wx = (lng + 180.0) / 360.0 * scale;
        double sin = Math.sin(Math.toRadians(lat));
        double wy = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
        return new float[]{(float) ((wx - x) * 256.0), (float) ((wy - y) * 256.0)};
    }

    private void cmd(int c, float... operands) {
        commands.add(c);
        for (float f : operands) floats.add(f);
    }

    private void color(int c, int argb) {
        commands.add(c);
        ints.add(argb >>> 24);
        ints.add((argb >> 16) & 0xFF);
        ints.add((argb >> 8) & 0xFF);
        ints.add(argb & 0xFF);
    }

    private MapLayerRenderer build() {
        int[] c = new int[commands.size()];
        for (int i = 0; i < c.length; i++) c[i] = commands.get(i);
        float[] f = new float[floats.size()];
        for (int i = 0; i < f.length; i++) f[i] = floats.get(i);
        int[] n = new int[ints.size()];
        for (int i = 0; i < n.length; i++) n[i] = ints.get(i);
        return new MapLayerRenderer(c, f, n);
    }
}
