package com.cyteren.taider.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.cyteren.gamefrmwrk.Game;
import com.cyteren.gamefrmwrk.Input;
import com.cyteren.taider.Assets;
import com.cyteren.taider.Helper;
import com.cyteren.taider.JobActivateProduct;
import com.cyteren.taider.JobGetInfo;
import com.cyteren.taider.JobGetProducts;
import com.cyteren.taider.ProductsListActivity;
import com.cyteren.taider.R;
import com.cyteren.taider.editClient;
import com.cyteren.taider.taiderApp;
import com.cyteren.taider.taiderLocation;
import com.cyteren.taider.util.Job;
import com.cyteren.taider.util.MessageBoxFragment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The chart: the open map set, the view onto it, the location, and the flows around it
 * (purchase, info request, options menu).
 */
public class Map {

    public static Game game;
    private static String FilesRootPath;

    // coordinates: integer degrees times DecimalMultiplier
    public static int DecimalMultiplier = 1000000;
    public static int MBRILeft, MBRIBottom;
    public static int GridXdelta = 1, GridYdelta = 1;
    private static int GridXcount = 1, GridYcount = 1;

    // the view
    public static float CurrentZoomLevel = 1;
    public static float PixelsPerUnit = 1;
    public static float CurrentPixelDegsX, CurrentPixelDegsY;
    public static ZoomRange CurrentZoomRange = null;
    public static Matrix transform = new Matrix();
    public static volatile boolean isValid = false;
    public static volatile boolean InfoRendered = false;

    public static Layer[] Layers = new Layer[0];
    public static CellCache CellsData = null;
    public static CellDynCache CellsDynData = null;

    // location and danger
    public static taiderLocation CurrentLocation = null;
    public static int[] DangerMBRcells = new int[0];
    public static int DangerMBRcellsCount = 0;
    public static float[] dangercellpoints = new float[2 * CellData.MaxPoints];
    public static String[] DynTraceFileNames = new String[0];
    public static long[] DynTraceFileTimes = new long[0];

    // purchase and info requests
    public static int BuyState = 0;
    public static int InfoState = 0;

    /**
     * Keeps the game and the files root; every map set lives below it.
     */
    public static void InitState(Game game, String filesRootPath) {
        Map.game = game;
        Map.FilesRootPath = filesRootPath;
    }

    public static Context getMapContext() {
        return (Context) game;
    }

    /**
     * The folder of a map set's version: version 0 gives the set's folder, set 0 the folder of all
     * sets.
     */
    public static String MapDirectoryPath(int set, int version) {
        String path = FilesRootPath + File.separator + "maps";
        if (set > 0) {
            path += File.separator + set;
            if (version > 0)
                path += File.separator + version;
        }
        return path;
    }

    /**
     * The highest installed version of a set, or 0 when none is installed.
     */
    public static int FindMapSetVersion(int set) {
        int found = 0;
        File[] versions = new File(MapDirectoryPath(set, 0)).listFiles();
        if (versions == null) return 0;
        for (File v : versions) {
            try {
                int n = Integer.parseInt(v.getName());
                if (n > found && new File(v, HeaderFileName).isFile())
                    found = n;
            } catch (NumberFormatException e) {
                // not a version folder
            }
        }
        return found;
    }

    static final String HeaderFileName = "m.h";

    // the set's header (m.h): what the publisher's tool writes before the layers' headers
    private static final int MapHeaderSignature = 0x54414D48;
    private static final int MapHeaderFormatVersion = 1;
    private static final long[] MapHeaderMsk = { 0L, 0L, 0L, 0L };
    private static final int CELL_CACHE_BYTES = 4 * 1024 * 1024;
    private static final int CELL_DYN_CACHE_BYTES = 1024 * 1024;

    /**
     * Opens the installed set of version minVersion: its header (the given one, or the stored one
     * when null), then GeoSet, StyleSet and each layer. Returns 0, or the first error code: 5001
     * the header cannot be read, 5002 it is no header, 5003 a newer format, 5004 another set or
     * version, then those of GeoSet, StyleSet and Layer.
     */
    public static int InitMap(int minVersion, int maxVersion, byte[] header) {
        String dir = MapDirectoryPath(taiderApp.RequiredMapSet, minVersion);
        int stylesCount, layersCount, fileKey, fileTag;
        InputStream in;
        try {
            if (header == null)
                header = readFile(new File(dir, HeaderFileName));
            in = new ByteArrayInputStream(header);
            int m = 0;
            if (MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]) != MapHeaderSignature) return 5002;
            if (MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]) > MapHeaderFormatVersion) return 5003;
            int set = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            int version = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            if (set != taiderApp.RequiredMapSet || version != minVersion) return 5004;
            fileKey = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            fileTag = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            DecimalMultiplier = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            MBRILeft = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            MBRIBottom = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            GridXcount = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            GridYcount = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            GridXdelta = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            GridYdelta = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            stylesCount = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            layersCount = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m & 3]);
            if (GridXcount <= 0 || GridYcount <= 0 || GridXdelta <= 0 || GridYdelta <= 0 || layersCount < 0 || layersCount > 255)
                return 5002;
        } catch (IOException e) {
            return 5001;
        }

        int rc = GeoSet.InitGeoSet(dir, minVersion, maxVersion);
        if (rc != 0) return rc;
        rc = StyleSet.InitStyleSet(dir, minVersion, stylesCount, game);
        if (rc != 0) return rc;

        Layer[] layers = new Layer[layersCount];
        for (int i = 0; i < layersCount; i++) {
            layers[i] = new Layer(in, dir, i, fileKey, fileTag);
            if (layers[i].getError() == 0) layers[i].Open();
            if (layers[i].getError() != 0) return layers[i].getError();
        }
        Layers = layers;

        int cells = GridXcount * GridYcount;
        String dynname = ((Context) game).getString(R.string.trace_dyn_file_name);
        String[] names = new String[cells];
        for (int c = 0; c < cells; c++)
            names[c] = new String(String.format(dynname, c)); // one lock object each
        DynTraceFileTimes = new long[cells];
        DynTraceFileNames = names;
        CellsData = new CellCache(CELL_CACHE_BYTES);
        CellsDynData = new CellDynCache(CELL_DYN_CACHE_BYTES);

        PixelsPerUnit = ((Context) game).getResources().getDisplayMetrics().xdpi / 2.54f;
        CenterX = Assets.getFloatOption("currentx", GeoSet.StartX - MBRILeft);
        CenterY = Assets.getFloatOption("currenty", GeoSet.StartY - MBRIBottom);
        CurrentZoomLevel = Assets.getFloatOption("currentzoomlevel", GeoSet.StartZoomLevel);
        CurrentBearing = Assets.getFloatOption("currentbearing", 0);
        SetView();
        return 0;
    }

    static byte[] readFile(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return data;
    }

    // the view: the map point at the screen's centre, meters per unit of PixelsPerUnit pixels, and
    // the chart's rotation
    static float CenterX, CenterY;
    static float CurrentBearing;

    /**
     * Sets the zoom range, the degrees per pixel and the transform for the current view.
     */
    static void SetView() {
        CurrentZoomRange = GeoSet.getZoomRangeforLevel(CurrentZoomLevel);
        float metersPerPixel = CurrentZoomLevel / PixelsPerUnit;
        CurrentPixelDegsX = metersPerPixel / 66080.0f;
        CurrentPixelDegsY = metersPerPixel / 111200.0f;
        int w = game.getCurrentGraphics().getWidth(), h = game.getCurrentGraphics().getHeight();
        // map units are degrees times DecimalMultiplier, y grows to the north
        float sx = 1.0f / (CurrentPixelDegsX * DecimalMultiplier);
        float sy = 1.0f / (CurrentPixelDegsY * DecimalMultiplier);
        Matrix t = new Matrix();
        t.setTranslate(-CenterX, -CenterY);
        t.postScale(sx, -sy);
        t.postRotate(-CurrentBearing);
        t.postTranslate(w / 2.0f, h / 2.0f);
        transform = t;
        Invalidate();
    }

    public static Layer getLayer(int number) {
        return Layers[number];
    }

    public static int CellX(int cell) {
        return cell % GridXcount;
    }

    public static int CellY(int cell) {
        return cell / GridXcount;
    }

    /**
     * The cell of a point given in degrees, or -1 outside the grid.
     */
    public static int CellNumberForXY(float x, float y) {
        int cx = Math.floorDiv(Calculations.imbrCoordinateX(Calculations.iCoordinate(x)), GridXdelta);
        int cy = Math.floorDiv(Calculations.imbrCoordinateY(Calculations.iCoordinate(y)), GridYdelta);
        if (cx < 0 || cy < 0 || cx >= GridXcount || cy >= GridYcount) return -1;
        return cy * GridXcount + cx;
    }

    public static void Invalidate() {
        isValid = false;
    }

    public static void Render() {
    }

    public static void UpdateLocation(Input input) {
    }

    public static CurrentLocationXY getCurrentLocXY() {
        return null;
    }

    public static void DangerGridCells() {
    }

    public static void SaveMapState() {
    }

    public static void ExecuteClick(int x, int y) {
    }

    public static void ExecuteDblClick(int x, int y) {
    }

    public static void ExecutePress(int x, int y) {
    }

    public static int TouchedControl(int x, int y) {
        return 0;
    }

    public static void ExecuteControl(int control) {
    }

    public static void MoveByPixel(int dx, int dy) {
    }

    public static void ZoomAndRotate(float factor, float angle) {
    }

    // purchase: the states BuyState runs through
    private static final int BUY_PRODUCTS = 1, BUY_PICK = 2, BUY_CLIENT = 3, BUY_P24 = 4, BUY_ACTIVATE = 5, BUY_MESSAGE = 6;
    private static Job BuyJob;
    private static Bundle BuyArgs;
    private static MessageBoxFragment BuyBox;
    private static final int LIST_NOT_SHOWN = AdapterView.INVALID_POSITION - 1;
    private static volatile int BuyResult;

    /**
     * Starts a purchase: a restored licence goes straight to the activation; otherwise the
     * products are asked for, one is picked, the payment details are completed and P24 is paid.
     */
    public static void Buy(Game game) {
        Map.game = game;
        BuyArgs = new Bundle();
        int restored = Assets.getIntOption("rpt_reqnr", 0);
        if (restored > 0) {
            BuyArgs.putInt("rpt_reqnr", restored);
            BuyArgs.putInt("msnr", Assets.getIntOption("rpt_msnr", taiderApp.RequiredMapSet));
            BuyArgs.putInt("msvnr", Assets.getIntOption("rpt_msvnr", 0));
            BuyArgs.putInt("pcd", Assets.getIntOption("rpt_pcd", 0));
            Activate();
            return;
        }
        BuyArgs.putInt("msnr", taiderApp.RequiredMapSet);
        BuyArgs.putString("psid", Assets.getStringOption("psid", "?"));
        BuyArgs.putInt("pkwt", Assets.getIntOption("pkwt", 0));
        BuyArgs.putInt("phrs", Assets.getIntOption("phrs", 0));
        BuyArgs.putInt("phrsm", ((Context) game).getResources().getInteger(R.integer.max_payment_hours));
        BuyJob = new JobGetProducts(game, BuyArgs);
        BuyState = BUY_PRODUCTS;
        BuyJob.execute(Job.PROGRESS_SPINNER_CANCELABLE, ((Context) game).getString(R.string.msg_loading_products));
    }

    /**
     * Moves the purchase on; true while it runs.
     */
    public static boolean Buying() {
        Context ctx = (Context) game;
        switch (BuyState) {
            case BUY_PRODUCTS:
                if (JobRunning(BuyJob)) break;
                if (!JobFailed(BuyJob)) {
                    int count = BuyArgs.getInt("count");
                    int[] days = BuyArgs.getIntArray("days"), price = BuyArgs.getIntArray("price"), names = BuyArgs.getIntArray("stringname");
                    String[] list = new String[count];
                    for (int i = 0; i < count; i++) {
                        String amount = String.format(Locale.US, "%d.%02d", price[i] / 100, price[i] % 100);
                        list[i] = names[i] != 0 ? ctx.getResources().getQuantityString(names[i], days[i], days[i], amount) : amount;
                    }
                    Assets.ProductsList = list;
                    Assets.ProductListActivityState = LIST_NOT_SHOWN;
                    BuyState = BUY_PICK;
                    ctx.startActivity(new Intent(ctx, ProductsListActivity.class));
                }
                break;
            case BUY_PICK:
                // the list has been shown and the app is in front again
                if (game.canShowDialog() && Assets.ProductListActivityState != LIST_NOT_SHOWN) {
                    int pick = Assets.ProductListActivityState;
                    if (pick < 0 || pick >= BuyArgs.getInt("count")) {
                        BuyState = 0;
                        break;
                    }
                    StorePayment(pick);
                    if (Assets.getStringOption("us_payment_name", "").equals("") || Assets.getStringOption("us_payment_email", "").equals("")) {
                        BuyState = BUY_CLIENT;
                        ((Activity) game).startActivityForResult(new Intent(ctx, editClient.class), Assets.EDITCLIENT_REQUEST_CODE);
                    } else {
                        Pay();
                    }
                }
                break;
            case BUY_ACTIVATE:
                if (JobRunning(BuyJob)) break;
                if (!JobFailed(BuyJob)) {
                    if (Install()) BuyState = 0;
                    else ShowBuyError(R.string.error_download_crc, 0, "");
                }
                break;
            case BUY_MESSAGE:
                if (BuyBox == null || BuyBox.IsFinished()) {
                    BuyBox = null;
                    BuyState = 0;
                }
                break;
        }
        return BuyState != 0;
    }

    private static boolean JobRunning(Job job) {
        int state = job.getState();
        return state == Job.STATE_INITIALIZED || state == Job.STATE_RUNNING;
    }

    /**
     * A failed or aborted job ends the purchase with its error shown.
     */
    private static boolean JobFailed(Job job) {
        if (job.getState() == Job.STATE_OK) return false;
        if (job.getState() == Job.STATE_ABORTED) BuyState = 0;
        else ShowBuyError(job.getResultCode(), job.getSubResult(), job.getSubMessage());
        return true;
    }

    private static void ShowBuyError(int message, int number, String submessage) {
        String text = Helper.getErrorMessage(((Context) game).getString(message), number, submessage);
        BuyBox = MessageBoxFragment.getErrorBox(text);
        BuyBox.show(game.getCurrentFragmentManager(), "buyerror");
        BuyState = BUY_MESSAGE;
    }

    /**
     * Stores the pending payment: a new session, its amount, the hour it began, the product.
     */
    private static void StorePayment(int pick) {
        SharedPreferences.Editor editor = Assets.getOptionsEditor();
        editor.putString("psid", UUID.randomUUID().toString().replace("-", ""));
        editor.putInt("pkwt", BuyArgs.getIntArray("price")[pick]);
        editor.putInt("phrs", (int) ((System.currentTimeMillis() / 1000) / 3600));
        editor.putInt("pidx", pick);
        editor.commit();
    }

    private static void Pay() {
        Context ctx = (Context) game;
        int pick = Assets.getIntOption("pidx", 0);
        Intent pay = new Intent(ctx, p24.PaymentActivity.class);
        pay.putExtra(p24.PaymentActivity.EXTRA_SESSION_ID, Assets.getStringOption("psid", ""));
        pay.putExtra(p24.PaymentActivity.EXTRA_AMOUNT, Assets.getIntOption("pkwt", 0));
        pay.putExtra(p24.PaymentActivity.EXTRA_EMAIL, Assets.getStringOption("us_payment_email", ""));
        pay.putExtra(p24.PaymentActivity.EXTRA_DESCRIPTION, ctx.getString(R.string.payment_description, Assets.ProductsList[pick], game.getDeviceIdFormatted()));
        pay.putExtra(p24.PaymentActivity.EXTRA_CRC, BuyArgs.getString("ckey"));
        BuyState = BUY_P24;
        ((Activity) game).startActivityForResult(pay, Assets.P24_REQUEST_CODE);
    }

    /**
     * The payment details are complete (RESULT_OK) or the purchase ends.
     */
    public static void EditClientFinished(int resultCode, Intent data) {
        if (BuyState != BUY_CLIENT) return;
        if (resultCode == Activity.RESULT_OK) Pay();
        else BuyState = 0;
    }

    /**
     * Only a paid result (RESULT_OK) goes on to the activation; any other ends the purchase.
     */
    public static void P24Finished(int resultCode, Intent data) {
        if (BuyState != BUY_P24) return;
        if (resultCode != Activity.RESULT_OK) {
            BuyState = 0;
            return;
        }
        int pick = Assets.getIntOption("pidx", 0);
        BuyArgs.putInt("msvnr", 0);
        BuyArgs.putInt("pcd", BuyArgs.getIntArray("id")[pick]);
        BuyArgs.putString("p24i", Assets.getStringOption("psid", "*"));
        Activate();
    }

    private static void Activate() {
        BuyArgs.putString("mfp", MapDirectoryPath(0, 0) + File.separator + "download.tmp");
        new File(MapDirectoryPath(0, 0)).mkdirs();
        BuyJob = new JobActivateProduct(game, BuyArgs);
        BuyState = BUY_ACTIVATE;
        BuyJob.execute(Job.PROGRESS_LINEAR_CANCELABLE, ((Context) game).getString(R.string.msg_downloading));
    }

    /**
     * Installs the downloaded set under MapDirectoryPath(set, version) with its header; only then
     * the validity window "ss".."es" is written, from the days the server answered, and the pending
     * payment is dropped.
     */
    private static boolean Install() {
        File download = new File(BuyArgs.getString("mfp"));
        int set = BuyArgs.getInt("msnr", taiderApp.RequiredMapSet);
        int version = BuyArgs.getInt("msvnr");
        byte[] header = BuyArgs.getByteArray("hk");
        if (!BuyArgs.getBoolean("mfok") || version <= 0 || header == null) return false;
        File dir = new File(MapDirectoryPath(set, version));
        Helper.Delete(dir);
        dir.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(download))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(dir, new File(entry.getName()).getName());
                try (FileOutputStream o = new FileOutputStream(out)) {
                    int n;
                    while ((n = zip.read(buffer)) > 0) o.write(buffer, 0, n);
                }
            }
            try (FileOutputStream o = new FileOutputStream(new File(dir, HeaderFileName))) {
                o.write(header);
            }
        } catch (IOException e) {
            Helper.Delete(dir);
            return false;
        } finally {
            download.delete();
        }
        long now = System.currentTimeMillis() / 1000;
        SharedPreferences.Editor editor = Assets.getOptionsEditor();
        editor.putLong("ss", now);
        editor.putLong("es", now + 86400L * BuyArgs.getInt("tcnst"));
        editor.remove("psid");
        editor.remove("pkwt");
        editor.remove("phrs");
        editor.remove("pidx");
        editor.commit();
        return true;
    }

    // info request
    private static Job InfoJob;
    private static Bundle InfoArgs;
    private static boolean InfoQuiet;
    private static MessageBoxFragment InfoBox;

    /**
     * Asks the info server for the newest versions (JobGetInfo). quiet: only news are told, and
     * errors are not.
     */
    public static void UpdateInfo(Game game, boolean progress, boolean quiet) {
        if (InfoState != 0) return;
        Map.game = game;
        InfoQuiet = quiet;
        InfoArgs = new Bundle();
        InfoArgs.putInt("msnr", taiderApp.RequiredMapSet);
        InfoJob = new JobGetInfo(game, InfoArgs);
        InfoState = 1;
        InfoJob.execute(progress ? Job.PROGRESS_SPINNER_CANCELABLE : Job.PROGRESS_DISABLED,
                progress ? ((Context) game).getString(R.string.msg_info_request) : null);
    }

    /**
     * Moves the info request on; true while it runs or its message shows. The answers are kept:
     * the development-device flag under "idd".
     */
    public static boolean UpdateInfoProcessing() {
        Context ctx = (Context) game;
        if (InfoState == 1) {
            if (JobRunning(InfoJob)) return true;
            String text = null;
            if (InfoJob.getState() == Job.STATE_OK) {
                boolean idd = InfoArgs.getBoolean("idd");
                Assets.getOptionsEditor().putBoolean("idd", idd).commit();
                Assets.InfoisDevelopementDevice = idd;
                if (InfoArgs.getInt("lpvi") > taiderApp.versionCode)
                    text = ctx.getString(R.string.msg_newer_program, InfoArgs.getString("lpv"));
                else if (InfoArgs.getInt("lmvi") > taiderApp.RequiredMapSetVersion)
                    text = ctx.getString(R.string.msg_newer_map, InfoArgs.getString("lmv"));
                else if (!InfoQuiet)
                    text = ctx.getString(R.string.msg_up_to_date);
            } else if (InfoJob.getState() == Job.STATE_ERROR && !InfoQuiet) {
                text = Helper.getErrorMessage(ctx.getString(InfoJob.getResultCode()), InfoJob.getSubResult(), InfoJob.getSubMessage());
            }
            InfoState = 0;
            if (text != null) {
                InfoBox = MessageBoxFragment.getInfoBox(text);
                InfoBox.show(game.getCurrentFragmentManager(), "infobox");
                InfoState = 2;
            }
        } else if (InfoState == 2 && (InfoBox == null || InfoBox.IsFinished())) {
            InfoBox = null;
            InfoState = 0;
        }
        return InfoState != 0;
    }

    public static void CreateOptionsMenu(Menu menu) {
    }

    public static void PrepareOptionsMenu(Menu menu) {
    }

    public static void OptionsItemSelected(MenuItem item) {
    }

    public static void requestPrepareOptionsMenu() {
    }

    public static void NetConnectivityChanged() {
    }

    public static void TraceClear() {
    }

    public static void TraceExport(int format) {
    }

    public static boolean LocTraceExists() {
        return false;
    }

    public static boolean setFakeLocation() {
        return false;
    }

    public static boolean clearFakeLocation() {
        return false;
    }
}
