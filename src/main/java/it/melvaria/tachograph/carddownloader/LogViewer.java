/*
 * Appends timestamped, level-tagged lines to an ArrayAdapter of strings, dropping messages above a
 * threshold level. Every public logging method leads to the four-argument logLevel. That method
 * filters by level, prefixes the level name, and passes the text to logText, which adds the time
 * and refreshes the adapter. setLevel and restoreLevel together give a one-step undo of the
 * threshold.
 */
package it.melvaria.tachograph.carddownloader;

import android.graphics.Color;
import android.widget.ArrayAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

class LogViewer {
    /**
     * Lower numbers are more severe. With a threshold of INFO (3), ERROR, WARNING and INFO are
     * shown, while DEBUG (4) and TRACE (5) are not. NONE hides every message, and ALL shows every
     * message.
     */
    static final byte NONE = 0;
    static final byte ERROR = 1;
    static final byte WARNING = 2;
    static final byte INFO = 3;
    static final byte DEBUG = 4;
    static final byte TRACE = 5;
    static final byte ALL = 100;
    
    /**
     * Keeps only one previous threshold: setLevel(DEBUG), then setLevel(TRACE), then restoreLevel
     * leaves the threshold at DEBUG.
     */
    byte lastLevel = INFO;
    byte level;
    
    SimpleDateFormat sdf;
    
    ArrayAdapter<String> logTextPane;
        
    LogViewer(byte level, ArrayAdapter<String> logTextPane) {
        this.logTextPane = logTextPane;
        
        this.level = level;
        this.sdf = new SimpleDateFormat();
        this.sdf.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
    }
    
    public void setLevel(byte level) {
        this.lastLevel = this.level; 
        this.level = level;
    }
    
    public void restoreLevel() {
        this.level = this.lastLevel;
    }
    
    /**
     * Returns true only when the line was added. A null adapter gives false, and an exception is
     * sent to java.util.logging and also gives false.
     */
    private boolean logText(String str, int color) {
        if (logTextPane != null) {
            try {
                String time = sdf.format(new Date());
                logTextPane.add(time + " " + str);
                logTextPane.notifyDataSetChanged();
                return true;
            } catch (Exception e) {
                Logger.getLogger(LogViewer.class.getName()).log(Level.SEVERE, null, e);
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * Example: with a threshold of INFO, logLevel("ready", c, INFO, null) adds "yyyy-MM-dd
     * HH:mm:ss.SSS INFO ready", while a call at DEBUG adds nothing.
     */
    private void logLevel(String str, int color, byte level, Throwable t) {
        if (this.level>=level) {
            String text = this.getLevelText(level) + " " + str;
            if (t != null) {
                logText(text + " " + t.getMessage(),color);
                // When a throwable is given, its message goes into the list and its full stack
                // trace goes to java.util.logging at SEVERE.
                Logger.getLogger(LogViewer.class.getName()).log(Level.SEVERE, null, t);
            } else
                logText(text,color);
        }
    }
    
    private void logLevel(String str, int color, byte level) {
        this.logLevel(str, color, level, null);
    }
  
    void logLevel(String str, byte level) {
        this.logLevel(str, this.getDefaultColor(level), level, null);
    }
    
    void logLevel(String str, byte level, Throwable t) {
        this.logLevel(str, this.getDefaultColor(level), level, t);
    }

    /**
     * When t is given, its text appears in the line twice: once from toString here and once from
     * getMessage in logLevel.
     */
    public void logError(String str, Throwable t) {
        if (t != null)
            this.logLevel(str + " (" + t.toString() + ")", Color.RED, ERROR, t);
        else
            this.logLevel(str, Color.RED, ERROR, t);
    }

    private int getDefaultColor(int level) {
        switch(level) {
            case ERROR: return Color.RED;
            case WARNING: return Color.rgb(0xFF, 0x66, 0x00);
            case INFO: return Color.rgb(0x5A, 0x81, 0xB4);
            case DEBUG: return Color.DKGRAY;
            case TRACE: return Color.LTGRAY;
            
            default: return Color.BLACK;
        }
    }
    
    /**
     * Calls t.toString() without a null check, so t must not be null.
     */
    public void logError(String str, Throwable t, int color) {
        this.logLevel(str + " (" + t.toString() + ")",color,ERROR,t);
    }

    public void logWarning(String str) {
        this.logLevel(str,WARNING);
    }

    public void logWarning(String str, int color) {
        this.logLevel(str,color, WARNING);
    }

    public void logInfo(String str) {
        this.logLevel(str, INFO);
    }

    public void logInfo(String str, int color) {
        this.logLevel(str,color, INFO);
    }

    public void logDebug(String str) {
        this.logLevel(str, DEBUG);
    }

    public void logDebug(String str, int color) {
        this.logLevel(str,color, DEBUG);
    }

    public void logTrace(String str) {
        this.logLevel(str, TRACE);
    }

    public void logTrace(String str, int color) {
        this.logLevel(str,color, TRACE);
    }

    /**
     * Unlike logText, this does not check the adapter, so it requires a non-null adapter.
     */
    public void clear() {
        this.logTextPane.clear();
    }

    private String getLevelText(int level) {
        switch (level) {
            case ERROR : return "ERROR";
            case WARNING : return "WARNING";
            case INFO : return "INFO";
            case DEBUG : return "DEBUG";
            case TRACE : return "TRACE";
            case NONE : return "NONE";
            case ALL : return "ALL";
        }
        
        return "UNKNOWN";
    }
}
