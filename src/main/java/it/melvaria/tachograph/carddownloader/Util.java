package it.melvaria.tachograph.carddownloader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Util {
    public static final String VERSION = "1.8.0";

    public static String hexByteArray(byte[] arr)
    {
        return hexByteArray(arr, arr.length);
    }

    /**
     * length must not exceed arr.length, and a length of 0 returns an empty string.
     */
    public static String hexByteArray(byte[] arr, int length)
    {
        String s = "";
        for (int i=0; i < length; i ++) {
            int k = arr[i];
            // Each byte becomes a space plus two uppercase hex digits: negatives are first mapped
            // to 0..255, and values below 16 get a leading zero, so -1 gives " FF" and 5 gives "
            // 05".
            s += ((k >= 0 ? k : 256 + k)<16)?" 0":" ";
            s += Integer.toHexString(k>=0?k:256+k).toUpperCase();
        }
        return s;
    }

    public static byte[] concatByte(byte[] A, byte[] B)
    {
        // copyOf zero-pads A to the combined size, and B then overwrites that padded tail.
        byte[] C= Arrays.copyOf(A, A.length+B.length);
        System.arraycopy(B, 0, C, A.length, B.length);
        return C;
    }

    public static byte[] concatByte(byte[] A, byte B)
    {
        byte[] C= Arrays.copyOf(A, A.length+1);
        C[C.length-1]=B;
        return C;
    }

    public static byte[] concatByte(byte[] A, byte B, byte C)
    {
        byte[] D= Arrays.copyOf(A, A.length+2);
        D[D.length-2]=B;
        D[D.length-1]=C;
        return D;
    }

    public static byte[] concatByte(byte[] A, byte B, byte C, byte D)
    {
        byte[] E= Arrays.copyOf(A, A.length+3);
        E[E.length-3]=B;
        E[E.length-2]=C;
        E[E.length-1]=D;
        return E;
    }

    public static byte[] concatByte(byte[] A, byte B, byte C, byte D, byte E)
    {
        byte[] F= Arrays.copyOf(A, A.length+4);
        F[F.length-4]=B;
        F[F.length-3]=C;
        F[F.length-2]=D;
        F[F.length-1]=E;
        return F;
    }


    /**
     * Big-endian: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}. The byte cast keeps only the low 8
     * bits, so the top byte needs no mask.
     */
    public static byte[] int4toByte(int k)
    {
        byte[] vett=new byte[4];
        vett[0]=(byte)(k>>24);
        vett[1]=(byte)((k>>16)&0xFF);
        vett[2]=(byte)((k>>8)&0xFF);
        vett[3]=(byte)((k)&0xFF);
        return vett;
    }

    /**
     * Only the low 16 bits are kept, big-endian: 0x12345 gives {0x23, 0x45}.
     */
    public static byte[] int2toByte(int k)
    {
        byte[] vett=new byte[2];
        vett[0]=(byte)((k>>8)&0xFF);
        vett[1]=(byte)((k)&0xFF);
        return vett;
    }

    /**
     * Returns seconds, not milliseconds, read in the default time zone. If parsing fails, the
     * result is the current time.
     */
    public static long isoDateToEpoch(String data)
    {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = format.parse(data);

        } catch (ParseException ex) {
            Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
        }
        return date.getTime()/1000;
    }

    static String epochToStringDate(long epoch, String format)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // epoch is in seconds, and Date expects milliseconds.
        return sdf.format(new Date(epoch*1000));
    }

    static String getWifiMacAddress(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    static byte[] readAllFileBytes(File archivio) throws IOException
    {
        byte[] readbyte=new byte[0];
        try (InputStream ins = new FileInputStream(archivio)) {
            readbyte= new byte[(int)archivio.length()];

            new DataInputStream(ins).readFully(readbyte);
        } catch (Exception e) {
            System.out.println("IOException occurred");
            e.printStackTrace();
            throw e;
        }
        return readbyte;
    }

    public static List<Byte> asByteList(byte[] in) {
        List<Byte> out = new ArrayList<Byte>();
        for (byte item: in) {
            out.add(item);
        }
        return out;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param resources Resources to get device specific display metrics
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public static float dp2px(Resources resources, float dp){
        final float scale = resources.getDisplayMetrics().density;
        // The 0.5 offset makes a later int cast round to the nearest pixel: at density 1.5, 10.3
        // dp gives 15.95, which casts to 15.
        return  (dp * scale + 0.5f);
    }


    /**
     * This method converts scale independent pixels to device specific pixels.
     *
     * @param resources Resources to get device specific display metrics
     * @param sp A value in sp (scale independent pixels) unit. Which we need to convert into pixels
     * @return A float value to represent px equivalent to sp value
     */
    public static float sp2px(Resources resources, float sp){
        final float scale = resources.getDisplayMetrics().scaledDensity;
        return sp * scale;
    }

    public static short bytesToWord(byte b1, byte b2) {
        // Masking stops sign extension, so (0x12, 0xFF) gives 0x12FF and not -1. The result is
        // signed, so (0xFF, 0xFF) gives -1.
        return (short) (((b1 & 0xFF) << 8) | (b2 & 0xFF));
    }
}
