package com.cyteren.gamefrmwrk.impl;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.cyteren.taider.map.Calculations;
import com.cyteren.taider.map.Map;
import com.cyteren.taider.taiderLocation;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Listens to GPS and network fixes on the location thread's looper and keeps the newest one.
 * While a trace runs, each fix further than the record interval from the last traced point is
 * appended to the trace file (a line "longitude latitude time" per point) and, in map
 * coordinates, to the per-cell file of its cell (float pairs) that CellDynData reads. All paths
 * are relative to the external storage root.
 */
public class LocationHandler implements LocationListener {

    private static final String LTAG = LocationHandler.class.getSimpleName();

    /**
     * The looper the providers deliver on; LocationLoader sets it to the location thread's.
     */
    public static Looper LooperToUse = null;

    private static volatile float LogfakeDeltaX = 0;
    private static volatile float LogfakeDeltaY = 0;
    private static volatile boolean TraceActive = false;

    private final LocationManager locationManager;
    private boolean gpsActive = false;
    private boolean netActive = false;

    private taiderLocation CurrentLocation = null;
    private long Seq = 0, GpsSeq = 0, NetSeq = 0;

    private String TraceDynPath = null;
    private String TraceDescription = "";
    private String TraceTripName = "";
    private float RecordInterval = 0;
    private float LastTracedX, LastTracedY;
    private boolean hasLastTraced = false;

    public LocationHandler(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks GPS and network for fixes at the given interval and distance. A provider the system
     * refuses (no permission, not present) stays inactive; true when at least one runs.
     */
    public boolean StartLocProvider(long minTime, float minDistance) {
        Looper looper = (LooperToUse != null) ? LooperToUse : Looper.getMainLooper();
        gpsActive = requestUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, looper);
        netActive = requestUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, looper);
        return gpsActive || netActive;
    }

    private boolean requestUpdates(String provider, long minTime, float minDistance, Looper looper) {
        try {
            if (locationManager.getProvider(provider) == null) return false;
            locationManager.requestLocationUpdates(provider, minTime, minDistance, this, looper);
            return true;
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(LTAG, "provider " + provider + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Stops and starts the providers again, with the new interval and distance.
     */
    public boolean RenewLocProvider(long minTime, float minDistance) {
        StopLocProvider();
        return StartLocProvider(minTime, minDistance);
    }

    public void StopLocProvider() {
        try {
            locationManager.removeUpdates(this);
        } catch (SecurityException e) {
            Log.w(LTAG, "removeUpdates: " + e.getMessage());
        }
        gpsActive = false;
        netActive = false;
    }

    public boolean isLocProviderActive() {
        return gpsActive || netActive;
    }

    public boolean isLocGpsProviderActive() {
        return gpsActive;
    }

    public boolean isLocNetProviderActive() {
        return netActive;
    }

    @Override
    public void onLocationChanged(Location location) {
        boolean gps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
        Seq++;
        if (gps) GpsSeq++; else NetSeq++;
        int satellites = (location.getExtras() != null) ? location.getExtras().getInt("satellites", 0) : 0;
        taiderLocation fix = new taiderLocation((float) location.getLongitude(), (float) location.getLatitude(),
                location.getBearing(), location.getSpeed(), location.getAccuracy(), location.getProvider(),
                satellites, Seq, GpsSeq, NetSeq, location.getTime());
        synchronized (this) {
            CurrentLocation = fix;
        }
        if (TraceActive)
            TracePoint(fix);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * The newest fix, shifted by the fake offset; null before the first fix.
     */
    public taiderLocation getCurrentLocation() {
        taiderLocation l;
        synchronized (this) {
            l = CurrentLocation;
        }
        if (l == null) return null;
        return new taiderLocation(l.getCurrentLocX() + LogfakeDeltaX, l.getCurrentLocY() + LogfakeDeltaY,
                l.getCurrentLocBearing(), l.getCurrentLocSpeed(), l.getCurrentLocAccuracy(), l.getCurrentLocProvider(),
                l.getCurrentLocSatellites(), l.getCurrentLocSeq(), l.getCurrentLocGpsSeq(), l.getCurrentLocNetSeq(),
                l.getCurrentLocTime());
    }

    /**
     * The fake offset in degrees, added to every fix.
     */
    public static void setLogFake(float deltaX, float deltaY) {
        LogfakeDeltaX = deltaX;
        LogfakeDeltaY = deltaY;
    }

    public static float getLogfakeDeltaX() {
        return LogfakeDeltaX;
    }

    public static float getLogfakeDeltaY() {
        return LogfakeDeltaY;
    }

    /**
     * filepath: the folder of the per-cell files; description: the folder of the trace file;
     * tripname: the trace file's name; recordinterval_meters: the least distance between two traced
     * points, in meters as 8.24 fixed point (LoadingScreen's 603998208 is 36 m).
     */
    public void setTraceParameters(String filepath, String description, String tripname, int recordinterval_meters) {
        TraceDynPath = filepath;
        TraceDescription = description;
        TraceTripName = tripname;
        RecordInterval = recordinterval_meters / (float) (1 << 24);
    }

    public boolean StartTrace() {
        if (TraceTripName == null || TraceTripName.equals("")) return false;
        hasLastTraced = false;
        TraceActive = true;
        return true;
    }

    public static boolean StopTrace() {
        TraceActive = false;
        return true;
    }

    public static boolean isTraceActive() {
        return TraceActive;
    }

    private File getTraceFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), TraceDescription);
        return new File(dir, TraceTripName);
    }

    /**
     * Appends the fix when it lies further than the record interval from the last traced point.
     */
    synchronized void TracePoint(taiderLocation fix) {
        float x = fix.getCurrentLocX() + LogfakeDeltaX;
        float y = fix.getCurrentLocY() + LogfakeDeltaY;
        if (hasLastTraced && Calculations.fDistance(LastTracedX, LastTracedY, x, y) <= RecordInterval)
            return;
        try {
            File trace = getTraceFile();
            trace.getParentFile().mkdirs();
            try (FileWriter w = new FileWriter(trace, true)) {
                w.write(x + " " + y + " " + fix.getCurrentLocTime() + "\n");
            }
            int cell = fix.getTraceCellNumber();
            if (TraceDynPath != null && Map.DynTraceFileNames != null && cell >= 0 && cell < Map.DynTraceFileNames.length) {
                synchronized (Map.DynTraceFileNames[cell]) {
                    File dir = new File(Environment.getExternalStorageDirectory(), TraceDynPath);
                    dir.mkdirs();
                    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, Map.DynTraceFileNames[cell]), true))) {
                        out.writeFloat(Calculations.imbrCoordinateX(Calculations.iCoordinate(x)));
                        out.writeFloat(Calculations.imbrCoordinateY(Calculations.iCoordinate(y)));
                    }
                    Map.DynTraceFileTimes[cell] = System.currentTimeMillis();
                }
            }
            LastTracedX = x;
            LastTracedY = y;
            hasLastTraced = true;
        } catch (IOException e) {
            Log.e(LTAG, "trace: " + e.getMessage());
        }
    }

    public long getTraceFileLength() {
        if (TraceTripName == null || TraceTripName.equals("")) return 0;
        return getTraceFile().length();
    }

    private List<String[]> readTrace() {
        List<String[]> points = new ArrayList<String[]>();
        File trace = getTraceFile();
        if (!trace.exists()) return points;
        try (BufferedReader r = new BufferedReader(new FileReader(trace))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] p = line.trim().split(" ");
                if (p.length == 3) points.add(p);
            }
        } catch (IOException e) {
            Log.e(LTAG, "trace read: " + e.getMessage());
        }
        return points;
    }

    public long getTracedPointsCount() {
        return readTrace().size();
    }

    /**
     * Deletes the trace file and every per-cell file.
     */
    public boolean clearTrace() {
        boolean ok = !getTraceFile().exists() || getTraceFile().delete();
        if (TraceDynPath != null && Map.DynTraceFileNames != null) {
            File dir = new File(Environment.getExternalStorageDirectory(), TraceDynPath);
            for (int cell = 0; cell < Map.DynTraceFileNames.length; cell++) {
                synchronized (Map.DynTraceFileNames[cell]) {
                    File f = new File(dir, Map.DynTraceFileNames[cell]);
                    if (f.exists() && !f.delete()) ok = false;
                    Map.DynTraceFileTimes[cell] = System.currentTimeMillis();
                }
            }
        }
        hasLastTraced = false;
        return ok;
    }

    /**
     * Where exportTrace writes: filename below the external storage root; without overwrite an
     * existing file gets a number before its extension.
     */
    public String exportedFileAbsPath(String format, String filename, boolean overwrite) {
        File f = new File(Environment.getExternalStorageDirectory(), filename);
        if (!overwrite) {
            String path = f.getAbsolutePath();
            int dot = path.lastIndexOf('.');
            String stem = (dot > path.lastIndexOf(File.separatorChar)) ? path.substring(0, dot) : path;
            String ext = (dot > path.lastIndexOf(File.separatorChar)) ? path.substring(dot) : "";
            for (int n = 1; f.exists(); n++)
                f = new File(stem + "_" + n + ext);
        }
        return f.getAbsolutePath();
    }

    /**
     * Writes every traced point in order as KML ("kml") or GPX ("gpx"); false when there is no
     * point or the file cannot be written.
     */
    public boolean exportTrace(String format, String filename, boolean overwrite) {
        List<String[]> points = readTrace();
        if (points.isEmpty()) return false;
        File out = new File(exportedFileAbsPath(format, filename, overwrite));
        out.getParentFile().mkdirs();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        try (PrintWriter w = new PrintWriter(new FileWriter(out, false))) {
            w.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            if (format.equalsIgnoreCase("gpx")) {
                w.println("<gpx version=\"1.1\" creator=\"taider\" xmlns=\"http://www.topografix.com/GPX/1/1\">");
                w.println("<trk><name>" + escape(TraceTripName) + "</name><trkseg>");
                for (String[] p : points)
                    w.println("<trkpt lat=\"" + p[1] + "\" lon=\"" + p[0] + "\"><time>" + iso.format(new Date(Long.parseLong(p[2]))) + "</time></trkpt>");
                w.println("</trkseg></trk></gpx>");
            } else {
                w.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>");
                w.println("<name>" + escape(TraceTripName) + "</name><Placemark><LineString><coordinates>");
                for (String[] p : points)
                    w.println(p[0] + "," + p[1] + ",0");
                w.println("</coordinates></LineString></Placemark></Document></kml>");
            }
            return !w.checkError();
        } catch (IOException e) {
            Log.e(LTAG, "export: " + e.getMessage());
            return false;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
